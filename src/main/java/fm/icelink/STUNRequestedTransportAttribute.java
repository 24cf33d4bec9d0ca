package fm.icelink;

/**
 * REQUESTED-TRANSPORT: the IP protocol number of the relay an Allocate asks for, then three
 * reserved bytes.
 */
public class STUNRequestedTransportAttribute extends STUNAttribute
{
	private int _protocol;

	public STUNRequestedTransportAttribute(int protocol)
	{
		_protocol = protocol;
	}

	static STUNRequestedTransportAttribute fromValueBytes(byte[] valueBytes)
	{
		// Read unsigned, so the value is 0 to 255.
		return valueBytes.length < 4 ? null : new STUNRequestedTransportAttribute(valueBytes[0] & 0xFF);
	}

	public static int getUdpProtocol()
	{
		return 17;
	}

	public static int getTcpProtocol()
	{
		return 6;
	}

	public int getProtocol()
	{
		return _protocol;
	}

	@Override
	byte[] getValueBytes()
	{
		// Only the low byte is written; the protocol must be 0 to 255.
		return new byte[] { (byte)_protocol, 0, 0, 0 };
	}
}
