package fm.icelink;

/**
 * ALTERNATE-SERVER (RFC 5389, section 15.11): the server a 300 (Try Alternate) error sends the
 * client to, encoded as MAPPED-ADDRESS is.
 */
public class STUNAlternateServerAttribute extends STUNMappedAddressAttribute
{
	public STUNAlternateServerAttribute(String ipAddress, int port)
	{
		super(ipAddress, port);
	}

	static STUNAlternateServerAttribute fromValueBytes(byte[] valueBytes)
	{
		// Decoded like MAPPED-ADDRESS, without XOR. A value that cannot be read gives null.
		STUNMappedAddressAttribute attribute = STUNMappedAddressAttribute.fromValueBytes(valueBytes);
		// Rewrapped so that getClass, and with it the type code, is ALTERNATE-SERVER's and not
		// MAPPED-ADDRESS's.
		return attribute == null ? null : new STUNAlternateServerAttribute(attribute.getIPAddress(), attribute.getPort());
	}

	@Override
	public String toString()
	{
		return "ALTERNATE-SERVER " + new TransportAddress(getIPAddress(), getPort());
	}
}
