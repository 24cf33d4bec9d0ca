package fm.icelink;

/**
 * A message sent or received on an SCTP stream: its payload and its payload protocol identifier,
 * an unsigned 32-bit number (RFC 4960, section 3.3.1).
 */
public class SCTPMessage
{
	private byte[] _payload;
	/**
	 * A long, because the identifier is unsigned 32-bit and values above 2147483647 do not fit an
	 * int.
	 */
	private long _payloadType;

	public SCTPMessage()
	{
	}

	public SCTPMessage(byte[] payload, long payloadType)
	{
		_payload = payload;
		_payloadType = payloadType;
	}

	public byte[] getPayload()
	{
		return _payload;
	}

	public void setPayload(byte[] value)
	{
		_payload = value;
	}

	/**
	 * The payload protocol identifier, 0 to 4294967295.
	 */
	public long getPayloadType()
	{
		return _payloadType;
	}

	public void setPayloadType(long value)
	{
		_payloadType = value;
	}
}
