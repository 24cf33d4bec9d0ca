package fm.icelink;

import java.nio.charset.StandardCharsets;

/**
 * ERROR-CODE: two reserved bytes, the hundreds of the code, the rest of it, then the reason
 * phrase.
 */
public class STUNErrorCodeAttribute extends STUNAttribute
{
	private int _code;
	private String _reason;

	public STUNErrorCodeAttribute(int code, String reason)
	{
		_code = code;
		_reason = reason;
	}

	static STUNErrorCodeAttribute fromValueBytes(byte[] valueBytes)
	{
		if (valueBytes.length < 4)
		{
			return null;
		}
		// The hundreds sit in the low three bits of byte 2 and the rest in byte 3, so bytes 4 and
		// 38 give 438; the reason is the UTF-8 text from byte 4 to the end.
		return new STUNErrorCodeAttribute((valueBytes[2] & 0x07) * 100 + (valueBytes[3] & 0xFF), new String(valueBytes, 4, valueBytes.length - 4, StandardCharsets.UTF_8));
	}

	public int getCode()
	{
		return _code;
	}

	public String getReason()
	{
		return _reason;
	}

	@Override
	byte[] getValueBytes()
	{
		// A null reason is written as an empty phrase, leaving a four-byte value.
		byte[] reason = (_reason == null ? "" : _reason).getBytes(StandardCharsets.UTF_8);
		byte[] value = new byte[4 + reason.length];
		value[2] = (byte)(_code / 100);
		// Splits the code the way fromValueBytes joins it: 401 writes 4 and 1.
		value[3] = (byte)(_code % 100);
		System.arraycopy(reason, 0, value, 4, reason.length);
		return value;
	}

	@Override
	public String toString()
	{
		return "ERROR-CODE " + _code + " " + _reason;
	}
}
