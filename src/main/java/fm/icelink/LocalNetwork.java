package fm.icelink;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;

/**
 * IP address helpers and the addresses of this machine's network interfaces.
 */
public class LocalNetwork
{
	public static String getAddress(byte[] addressBytes) throws Exception
	{
		// Accepts only 4 or 16 bytes; any other length throws.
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
		// Only hex digits, colons and dots reach getByName, so it parses a literal and never looks
		// up a host name; a malformed literal throws and ends as Unknown.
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
	 * Returns the addresses of one family on the interfaces that are up, loopback and link-local
	 * left out, each with its network mask (as an address of the same family) and its adapter's
	 * speed in bits per second where the system tells it (0 otherwise).
	 */
	public static ICELocalAddress[] getLocalAddresses(AddressType addressType) throws Exception
	{
		ArrayList<ICELocalAddress> addresses = new ArrayList<ICELocalAddress>();
		for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces()))
		{
			if (!networkInterface.isUp() || networkInterface.isLoopback())
			{
				continue;
			}
			// Stays 0 where the file is missing or not a number; a negative reading ends as 0
			// through Math.max below.
			long speed = 0;
			try
			{
				// Linux reports the link speed in Mbit/s here
				speed = Long.parseLong(new String(Files.readAllBytes(Paths.get("/sys/class/net", networkInterface.getName(), "speed"))).trim()) * 1000000;
			}
			catch (Exception ex)
			{
			}
			for (InterfaceAddress interfaceAddress : networkInterface.getInterfaceAddresses())
			{
				InetAddress address = interfaceAddress.getAddress();
				boolean ipv6 = address instanceof Inet6Address;
				// Link-local addresses are dropped here but kept by getIPAddresses.
				if (address.isLinkLocalAddress() || (ipv6 ? AddressType.IPv6 : AddressType.IPv4) != addressType)
				{
					continue;
				}
				byte[] mask = new byte[ipv6 ? 16 : 4];
				for (int bit = 0; bit < interfaceAddress.getNetworkPrefixLength(); bit++)
				{
					mask[bit / 8] |= (byte)(0x80 >> (bit % 8));
				}
				addresses.add(new ICELocalAddress(TransportAddress.sanitizeIPAddress(address.getHostAddress()), getAddress(mask), Math.max(speed, 0)));
			}
		}
		return addresses.toArray(new ICELocalAddress[0]);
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
			// Both flags false gives an empty array.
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
