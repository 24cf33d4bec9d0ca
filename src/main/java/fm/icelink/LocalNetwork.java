package fm.icelink;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;

/**
 * IP address helpers and the addresses of this machine's network interfaces.
 */
public class LocalNetwork
{
	public static String getAddress(byte[] addressBytes) throws Exception
	{
		return InetAddress.getByAddress(addressBytes).getHostAddress();
	}

	/**
	 * Returns the 4 or 16 bytes of an IP address literal; anything else throws.
	 */
	public static byte[] getAddressBytes(String ipAddress) throws Exception
	{
		AddressType addressType = getAddressType(ipAddress);
		if (addressType == AddressType.Unknown)
		{
			throw new Exception("Not an IP address: " + ipAddress);
		}
		byte[] bytes = InetAddress.getByName(TransportAddress.sanitizeIPAddress(ipAddress)).getAddress();
		if (addressType == AddressType.IPv6 && bytes.length == 4)
		{
			// an IPv4-mapped IPv6 address
			byte[] mapped = new byte[16];
			mapped[10] = (byte)0xFF;
			mapped[11] = (byte)0xFF;
			System.arraycopy(bytes, 0, mapped, 12, 4);
			return mapped;
		}
		return bytes;
	}

	/**
	 * Tells an IPv4 literal (dotted quad) from an IPv6 literal; a host name is Unknown.
	 */
	public static AddressType getAddressType(String ipAddress)
	{
		if (ipAddress == null)
		{
			return AddressType.Unknown;
		}
		String address = TransportAddress.sanitizeIPAddress(ipAddress);
		if (address.matches("(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)(\\.(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)){3}"))
		{
			return AddressType.IPv4;
		}
		if (address.indexOf(':') >= 0 && address.matches("[0-9A-Fa-f:.]+"))
		{
			try
			{
				InetAddress.getByName(address);
				return AddressType.IPv6;
			}
			catch (Exception ex)
			{
			}
		}
		return AddressType.Unknown;
	}

	/**
	 * Returns the addresses of the interfaces that are up, loopback left out.
	 */
	public static String[] getIPAddresses(boolean ipv6, boolean ipv4) throws Exception
	{
		ArrayList<String> addresses = new ArrayList<String>();
		for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces()))
		{
			if (!networkInterface.isUp() || networkInterface.isLoopback())
			{
				continue;
			}
			for (InetAddress address : Collections.list(networkInterface.getInetAddresses()))
			{
				if ((ipv4 && address instanceof Inet4Address) || (ipv6 && address instanceof Inet6Address))
				{
					addresses.add(TransportAddress.sanitizeIPAddress(address.getHostAddress()));
				}
			}
		}
		return addresses.toArray(new String[0]);
	}
}
