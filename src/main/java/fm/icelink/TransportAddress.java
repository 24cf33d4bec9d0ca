package fm.icelink;

import fm.Global;

import java.net.InetAddress;

/**
 * An IP address and port.
 */
public class TransportAddress
{
	private String _ipAddress;
	private int _port;

	public TransportAddress(String ipAddress, int port)
	{
		_ipAddress = ipAddress;
		_port = port;
	}

	public String getIPAddress()
	{
		return _ipAddress;
	}

	public int getPort()
	{
		return _port;
	}

	/**
	 * Whether the value is an IPv4 or IPv6 address literal rather than a host name.
	 */
	public static boolean isIPAddress(String value)
	{
		return LocalNetwork.getAddressType(value) != AddressType.Unknown;
	}

	/**
	 * Whether the address is the wildcard address of its family.
	 */
	public static boolean isAny(String ipAddress)
	{
		try
		{
			// Checking the type first keeps a host name from being resolved by getByName. Any
			// failure to parse answers false.
			return LocalNetwork.getAddressType(ipAddress) != AddressType.Unknown && InetAddress.getByName(sanitizeIPAddress(ipAddress)).isAnyLocalAddress();
		}
		catch (Exception ex)
		{
			return false;
		}
	}

	/**
	 * Whether the address can only be reached on a local network: loopback, link-local, the
	 * IPv4 private ranges (RFC 1918) and IPv6 unique local addresses (RFC 4193).
	 */
	public static boolean isPrivate(String ipAddress)
	{
		try
		{
			byte[] bytes = LocalNetwork.getAddressBytes(ipAddress);
			InetAddress address = InetAddress.getByAddress(bytes);
			// The last test is fc00::/7. Masking off the lowest bit turns both 0xFC and 0xFD into
			// 0xFC.
			return address.isLoopbackAddress() || address.isLinkLocalAddress() || address.isSiteLocalAddress() || (bytes.length == 16 && (bytes[0] & 0xFE) == 0xFC);
		}
		catch (Exception ex)
		{
			// An address that does not parse counts as not private.
			return false;
		}
	}

	/**
	 * Removes the brackets and the zone index an IPv6 address may carry.
	 */
	public static String sanitizeIPAddress(String ipAddress)
	{
		if (ipAddress == null)
		{
			return null;
		}
		String address = ipAddress.trim();
		// Brackets come off first, then everything from the first '%' on, so a bracketed address
		// with a zone comes back bare.
		if (address.startsWith("[") && address.endsWith("]"))
		{
			address = address.substring(1, address.length() - 1);
		}
		int zone = address.indexOf('%');
		if (zone >= 0)
		{
			address = address.substring(0, zone);
		}
		return address;
	}

	/**
	 * Two addresses are equal when their IP addresses and ports are.
	 */
	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof TransportAddress && Global.equals(_ipAddress, ((TransportAddress)obj)._ipAddress) && _port == ((TransportAddress)obj)._port;
	}

	@Override
	public int hashCode()
	{
		// Hashes the same address and port that equals compares, so equal addresses always hash
		// alike.
		return toString().hashCode();
	}

	@Override
	public String toString()
	{
		// IPv6 is bracketed so the port's colon cannot be read as part of the address.
		if (LocalNetwork.getAddressType(_ipAddress) == AddressType.IPv6)
		{
			return "[" + _ipAddress + "]:" + _port;
		}
		return _ipAddress + ":" + _port;
	}
}
