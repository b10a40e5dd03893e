/*
 * Parcelable holder of five string settings for an XMPP connection: user name, password, port,
 * resource id and server name. Plain setters and getters work on the fields. writeToParcel writes
 * the five strings in that order, and the Parcel constructor, used by CREATOR, reads them back in
 * the same order.
 */
package jp.co.quavirel.AirTunerService;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * XMPP account of the tuner (cloud sign-in); travels under the key "XmppAccount".
 */
public class XmppAccount implements Parcelable {
	private String UserName_;
	private String Password_;
	/**
	 * The port is kept as a String; nothing here parses or checks it.
	 */
	private String Port_;
	private String ResourceId_;
	private String XmppServerName_;

	/**
	 * Fields start null until a setter runs.
	 */
	public XmppAccount() {
	}

	public String getUserName() {
		return UserName_;
	}

	public void setUserName(String userName) {
		UserName_ = userName;
	}

	public String getPassword() {
		return Password_;
	}

	public void setPassword(String password) {
		Password_ = password;
	}

	public String getPort() {
		return Port_;
	}

	public void setPort(String port) {
		Port_ = port;
	}

	public String getResourceId() {
		return ResourceId_;
	}

	public void setResourceId(String resourceId) {
		ResourceId_ = resourceId;
	}

	public String getXmppServerName() {
		return XmppServerName_;
	}

	public void setXmppServerName(String xmppServerName) {
		XmppServerName_ = xmppServerName;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(UserName_);
		dest.writeString(Password_);
		dest.writeString(Port_);
		dest.writeString(ResourceId_);
		dest.writeString(XmppServerName_);
	}

	public static final Parcelable.Creator<XmppAccount> CREATOR = new Creator<XmppAccount>() {
		public XmppAccount createFromParcel(Parcel in) {
			return new XmppAccount(in);
		}

		public XmppAccount[] newArray(int size) {
			return new XmppAccount[size];
		}
	};

	/**
	 * A null string written by writeString reads back as null, so unset fields stay null after
	 * transfer.
	 */
	public XmppAccount(Parcel in) {
		UserName_ = in.readString();
		Password_ = in.readString();
		Port_ = in.readString();
		ResourceId_ = in.readString();
		XmppServerName_ = in.readString();
	}
}
