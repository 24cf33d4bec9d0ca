/*
 * Holds a MAPPED-ADDRESS as an address string and a port, and encodes the address bytes according
 * to the family.
 */
package fm.icelink;

import fm.BitAssistant;
import fm.ByteCollection;

/**
 * MAPPED-ADDRESS: a reserved byte, the family, the port and the address, none of them xor-ed.
 */
public class STUNMappedAddressAttribute extends STUNAttribute
{
	private String _ipAddress;
	private int _port;

	public STUNMappedAddressAttribute(String ipAddress, int port)
	{
		_ipAddress = TransportAddress.sanitizeIPAddress(ipAddress);
		_port = port;
	}

	static STUNMappedAddressAttribute fromValueBytes(byte[] valueBytes)
	{
		// The family byte at index 1 picks 16 address bytes for IPv6 and 4 for any other family,
		// and the value must hold 4 header bytes plus that many. For example, 8 bytes with the
		// IPv4 family pass, while 8 bytes with the IPv6 family give null.
		int length = (valueBytes.length >= 4 && valueBytes[1] == STUNAddressFamily.getIPv6()) ? 16 : 4;
		if (valueBytes.length < 4 + length)
		{
			return null;
		}
		try
		{
			// The port is read from bytes 2 and 3 in network order. An address that fails to
			// convert gives null instead of an exception.
			return new STUNMappedAddressAttribute(LocalNetwork.getAddress(BitAssistant.subArray(valueBytes, 4, length)), BitAssistant.toIntegerFromShortNetwork(valueBytes, 2));
		}
		catch (Exception ex)
		{
			return null;
		}
	}

	public String getIPAddress()
	{
		return _ipAddress;
	}

	public int getPort()
	{
		return _port;
	}

	@Override
	byte[] getValueBytes()
	{
		boolean ipv6 = LocalNetwork.getAddressType(_ipAddress) == AddressType.IPv6;
		ByteCollection bytes = new ByteCollection();
		bytes.add((byte)0);
		bytes.add(ipv6 ? STUNAddressFamily.getIPv6() : STUNAddressFamily.getIPv4());
		bytes.addRange(BitAssistant.getShortBytesFromIntegerNetwork(_port));
		try
		{
			bytes.addRange(LocalNetwork.getAddressBytes(_ipAddress));
		}
		catch (Exception ex)
		{
			// An address that cannot be converted is written as the blank address of its family,
			// so writing never fails here.
			bytes.addRange(ipv6 ? STUNAttribute.getBlankIPv6AddressBytes() : STUNAttribute.getBlankIPv4AddressBytes());
		}
		return bytes.toArray();
	}

	@Override
	public String toString()
	{
		return "MAPPED-ADDRESS " + new TransportAddress(_ipAddress, _port);
	}
}
