package fm.icelink;

/**
 * PRIORITY (RFC 5245, section 19.1): the priority a peer-reflexive candidate learned from this
 * check would get, an unsigned 32-bit value.
 */
public class STUNPriorityAttribute extends STUNAttribute
{
	private long _priority;

	public STUNPriorityAttribute(long priority)
	{
		_priority = priority;
	}

	static STUNPriorityAttribute fromValueBytes(byte[] valueBytes)
	{
		// Masked to unsigned: bytes FF FF FF FF read as int -1 become 4294967295.
		return valueBytes.length < 4 ? null : new STUNPriorityAttribute(STUNAttribute.readInteger(valueBytes, 0) & 0xFFFFFFFFL);
	}

	public long getPriority()
	{
		return _priority;
	}

	@Override
	byte[] getValueBytes()
	{
		// Only the low 32 bits are written.
		return STUNAttribute.getIntegerBytes((int)_priority);
	}
}
