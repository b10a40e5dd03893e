/*
 * Collects the device's IPv4 addresses along with their interface hardware addresses, optionally
 * narrowed to the one tied to the current Wi-Fi connection. getHostAddressList reads the interface
 * list and the Wi-Fi connection info once. It then walks each interface's addresses, skipping
 * non-IPv4 addresses, 127.0.0.x and interfaces that are down, before building HostAddress records.
 * hasFlag is also used by AppUtils.isDebuggable.
 */
package jp.quavirel.xit.common;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import jp.quavirel.xit.NetworkUtils;
import jp.quavirel.xit.wireless.app.DeviceModeConfig;

public final class NetAddressUtil
{
	/**
	 * address holds the IPv4 octets with the first octet in the low byte; macAddress is this
	 * record's own copy of the interface hardware address.
	 */
	public static class HostAddress
	{
		public int address;
		public byte[] macAddress;
	}

	public static List<HostAddress> getHostAddressList(Context context){
		// Passes a device-mode check from DeviceModeConfig as isAllAddr, so in that mode every
		// usable address is kept without Wi-Fi matching.
		return getHostAddressList(context, DeviceModeConfig.isHpSlate21Device());
	}

	public static List<HostAddress> getHostAddressList(Context context, boolean isAllAddr)
	{
		AppLogger.logError("StationTV", "Enter getHostAddressList");
		List<HostAddress> list = new ArrayList<HostAddress>();
		try
		{
			Enumeration<NetworkInterface> enumNetIf = NetworkInterface.getNetworkInterfaces();

			final WifiManager wifiManager =  (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
			final WifiInfo wifiInfo = wifiManager.getConnectionInfo();

			String wifiMacAddressString = NetworkUtils.macAddressOf(wifiInfo);
			byte wifiMacAddress[] = null;
			// Reads two hex digits per byte and steps 3 to skip the separator; for example,
			// "0a:1b" yields 0x0a and then 0x1b.
			if (wifiMacAddressString != null && wifiMacAddressString.length() >= 3)
			{
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				for (int index = 0; index < wifiMacAddressString.length(); index+=3)
				{
					byte bite = (byte)(((Integer.parseInt(wifiMacAddressString.substring(index, index+1), 16)) * 16) + Integer.parseInt(wifiMacAddressString.substring(index+1, index+2), 16));
					bos.write(bite);
				}
				wifiMacAddress = bos.toByteArray();
			}
			else
			{
				AppLogger.logError("StationTV", "getHostAddressList: wifiMacAddressString = " + wifiMacAddressString);
			}

			final int currentIpAddress = wifiInfo.getIpAddress();
			final byte[] currentIpAddrBytes ={
				(byte)((currentIpAddress >>  0) & 0xFF), (byte)((currentIpAddress >>  8) & 0xFF),
				(byte)((currentIpAddress >> 16) & 0xFF), (byte)((currentIpAddress >> 24) & 0xFF)
			};

			while(enumNetIf.hasMoreElements())
			{
				NetworkInterface netIf = enumNetIf.nextElement();

				for(Enumeration<InetAddress> enumIpAddr=netIf.getInetAddresses(); enumIpAddr.hasMoreElements();)
				{
					InetAddress inetAddress=enumIpAddr.nextElement();
					final byte[] addres = inetAddress.getAddress();
					// IPv4 only
					if(addres.length == 4)
					{
						AppLogger.logError("StationTV", "getHostAddressList: address = " + ((addres[0]&0xff) +"."+(addres[1]&0xff)+"."+(addres[2]&0xff)+"."+(addres[3]&0xff)));

						if(addres[0]==(byte)0x7F &&
							addres[1]==(byte)0 &&
							addres[2]==(byte)0)
						{
							AppLogger.logError("StationTV", "getHostAddressList: loopback");
							continue;/* ループバックアドレスを除外する */
						}

						if(!netIf.isUp())
						{
							AppLogger.logError("StationTV", "getHostAddressList: not isUp");
							continue;
						}

						byte macAddress[] = netIf.getHardwareAddress();
						if (macAddress == null)
						{
							AppLogger.logError("StationTV", "getHostAddressList: macAddress == null");
							// A missing hardware address becomes six zero bytes, so the match and
							// the copy below still run.
							macAddress = new byte[6];
						}
						if (!isAllAddr) 
						{
							boolean isMode = true;

							// Before Android M, the interface hardware address is compared with
							// the Wi-Fi one over the Wi-Fi address's length. Otherwise, or when no
							// Wi-Fi address was parsed, the IP must equal the current Wi-Fi IP.
							if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M && wifiMacAddress != null && macAddress != null)
							{
								for(int i = 0; i < wifiMacAddress.length; i++)
								{
									if(macAddress[i] != wifiMacAddress[i])
									{
										isMode = false;
									}
								}
							} else
							{
								for(int i = 0; i < currentIpAddrBytes.length; i++)
								{
									if(addres[i] != currentIpAddrBytes[i])
									{
										isMode = false;
										break;
									}
								}
							}

							if(!isMode)
							{
								AppLogger.logError("StationTV", "getHostAddressList: macAddress NG");
								continue;
							}
						}

						final HostAddress hostAddress = new HostAddress();

						// Repacks the octets with addres[0] in the low byte, the same layout as
						// WifiInfo.getIpAddress.
						hostAddress.address = (addres[3] << 24) & 0xFF000000
						| (addres[2] << 16) & 0x00FF0000
						| (addres[1] << 8) & 0x0000FF00
						| (addres[0] << 0) & 0x000000FF;;

						if (macAddress != null)
						{
							hostAddress.macAddress = new byte[macAddress.length];
							for(int i=0; i<macAddress.length; i++)
							{
								hostAddress.macAddress[i] = macAddress[i];
							}
						}
						list.add(hostAddress);
					}
				}
			}

		}
			catch(Exception e)
			{
				// Any failure ends the scan, and the addresses gathered so far are still returned.
				e.printStackTrace();
			}
			AppLogger.logError("StationTV", "Exit getHostAddressList");
			return list;
		}

		/**
		 * Returns arg2 whenever arg1 is null, even if arg2 is also null.
		 */
		public static final <T> T firstNonNull(final T arg1, final T arg2)
		{
			if(arg1!=null){
				return arg1;
			}
			return arg2;
		}

		/**
		 * True only when every bit of flag is set in flags; a flag of 0 always matches.
		 */
		public static final boolean hasFlag(final int flags, final int flag)
		{
			return (flags & flag)==flag;
		}

	}
