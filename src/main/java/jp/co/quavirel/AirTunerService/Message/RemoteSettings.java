/*
 * Holds a tunnel-type bit mask plus a UDP endpoint and a TCP endpoint, each made of an internal
 * port, a host string and an external port. These values move between processes as a Parcelable.
 * The nested class lists the flags that can be ORed into the mask. writeToParcel writes the seven
 * fields in a fixed order, and the Parcel constructor reads them back in that same order.
 */
package jp.co.quavirel.AirTunerService.Message;

import android.os.Parcel;
import android.os.Parcelable;

public class RemoteSettings implements Parcelable {
  /**
   * Each flag from 0x1 to 0x1000 occupies its own bit, so flags combine with OR and are tested
   * with AND. For example, UDP_LOCAL | TCP_LOCAL gives 0x9, and 0x9 & TCP_STUN (0x10) gives 0. ANY
   * is 0xffffffff, which as a Java int is -1 with all bits set, so it matches every flag; UNKNOWN
   * is 0 and matches none.
   */
  public class PXJF_TunnelType {
	  public static final int PXJF_TUNNEL_TYPE_UNKNOWN = 0;
	  public static final int PXJF_TUNNEL_TYPE_ANY = 0xffffffff;
	public static final int PXJF_TUNNEL_TYPE_UDP_LOCAL = 0x1;
	public static final int PXJF_TUNNEL_TYPE_UDP_STUN = 0x2;
	public static final int PXJF_TUNNEL_TYPE_UDP_RELAY = 0x4;

	public static final int PXJF_TUNNEL_TYPE_TCP_LOCAL = 0x8;
	public static final int PXJF_TUNNEL_TYPE_TCP_STUN = 0x10;
	public static final int PXJF_TUNNEL_TYPE_TCP_RELAY = 0x20;

	public static final int PXJF_TUNNEL_TYPE_SSLTCP_LOCAL = 0x40;
	public static final int PXJF_TUNNEL_TYPE_SSLTCP_STUN = 0x80;
	public static final int PXJF_TUNNEL_TYPE_SSLTCP_RELAY = 0x100;

	public static final int PXJF_TUNNEL_TYPE_UDP_UPNP = 0x200;

	public static final int PXJF_TUNNEL_TYPE_TCP_UPNP = 0x400;

	public static final int PXJF_TUNNEL_TYPE_UDP_STATIC = 0x800;

	public static final int PXJF_TUNNEL_TYPE_TCP_STATIC = 0x1000;
  }

	/**
	 * Holds an OR of PXJF_TunnelType flags. setTypeMask stores whatever int it is given without
	 * checking the bits.
	 */
	private int typemask_;
	private int udpInternalPort_;
	private String udpHost_;
	private int udpExternalPort_;
	private int tcpInternalPort_;
	private String tcpHost_;
	private int tcpExternalPort_;

	public void setTypeMask(int p) {
		typemask_ = p;
	}

	public int getTypeMask() {
		return typemask_;
	}

	public void setUdpInternalPort(int p) {
		udpInternalPort_ = p;
	}

	public int getUdpInternalPort() {
		return udpInternalPort_;
	}

	public void setUdpHost(String p) {
		udpHost_ = p;
	}

	public String getUdpHost() {
		return udpHost_;
	}

	public void setUdpExternalPort(int p) {
		udpExternalPort_ = p;
	}

	public int getUdpExternalPort() {
		return udpExternalPort_;
	}

	public void setTcpInternalPort(int p) {
		tcpInternalPort_ = p;
	}

	public int getTcpInternalPort() {
		return tcpInternalPort_;
	}

	public void setTcpHost(String p) {
		tcpHost_ = p;
	}

	public String getTcpHost() {
		return tcpHost_;
	}

	public void setTcpExternalPort(int p) {
		tcpExternalPort_ = p;
	}

	public int getTcpExternalPort() {
		return tcpExternalPort_;
	}

	@Override
	public int describeContents() {
		return 0;
	}


	/**
	 * The order of these writes must match the Parcel constructor: the mask, then the UDP internal
	 * port, host and external port, then the same three values for TCP. flags is not used.
	 */
	@Override public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(typemask_);
		dest.writeInt(udpInternalPort_);
		dest.writeString(udpHost_);
		dest.writeInt(udpExternalPort_);
		dest.writeInt(tcpInternalPort_);
		dest.writeString(tcpHost_);
		dest.writeInt(tcpExternalPort_);
	}

	/**
	 * Used by CREATOR. Reads the same seven values in the same order that writeToParcel wrote
	 * them.
	 */
	public RemoteSettings(Parcel source) {
		typemask_ = source.readInt();
		udpInternalPort_ = source.readInt();
		udpHost_ = source.readString();
		udpExternalPort_ = source.readInt();
		tcpInternalPort_ = source.readInt();
		tcpHost_ = source.readString();
		tcpExternalPort_ = source.readInt();
	}

	/**
	 * Leaves both host strings null and all ints zero. writeString records a null host as null,
	 * and readString returns it as null.
	 */
	public RemoteSettings() {
	}

	public static final Parcelable.Creator<RemoteSettings> CREATOR = new Parcelable.Creator<RemoteSettings>() {
		@Override
		public RemoteSettings createFromParcel(Parcel source) {
			return new RemoteSettings(source);
		}
		@Override
		public RemoteSettings[] newArray(int size) {
			return new RemoteSettings[size];
		}
		};

}
