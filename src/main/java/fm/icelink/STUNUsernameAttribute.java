/*
 * Holds the USERNAME attribute as a string, with the value converted to and from UTF-8 bytes.
 * Malformed input bytes become replacement characters rather than an error, so fromValueBytes
 * never returns null.
 */
package fm.icelink;

import java.nio.charset.StandardCharsets;

/**
 * USERNAME: the user name of the long-term credentials, as UTF-8 text.
 */
public class STUNUsernameAttribute extends STUNAttribute
{
	private String _value;

	public STUNUsernameAttribute(String value)
	{
		_value = value;
	}

	static STUNUsernameAttribute fromValueBytes(byte[] valueBytes)
	{
		return new STUNUsernameAttribute(new String(valueBytes, StandardCharsets.UTF_8));
	}

	public String getValue()
	{
		return _value;
	}

	@Override
	byte[] getValueBytes()
	{
		return _value.getBytes(StandardCharsets.UTF_8);
	}

	@Override
	public String toString()
	{
		return "USERNAME " + _value;
	}
}
