package fm.icelink;

/**
 * EVEN-PORT: asks for an even relay port and, with the R bit, for the next port to be reserved
 * too.
 */
public class STUNEvenPortAttribute extends STUNAttribute
{
	boolean _reserveNextHigher;

	public STUNEvenPortAttribute(boolean reserveNextHigher)
	{
		_reserveNextHigher = reserveNextHigher;
	}

	static STUNEvenPortAttribute fromValueBytes(byte[] valueBytes)
	{
		// The R bit is the top bit of the first byte; the other bits are ignored.
		return valueBytes.length < 1 ? null : new STUNEvenPortAttribute((valueBytes[0] & 0x80) != 0);
	}

	@Override
	byte[] getValueBytes()
	{
		// A one-byte value; writeTo pads it to four.
		return new byte[] { (byte)(_reserveNextHigher ? 0x80 : 0) };
	}
}
