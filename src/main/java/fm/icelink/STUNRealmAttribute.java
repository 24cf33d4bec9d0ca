/*
 * Holds the REALM attribute as a string, with the value converted to and from UTF-8 bytes.
 * Decoding accepts any bytes by replacing malformed sequences, so parsing never rejects this
 * attribute.
 */
package fm.icelink;

import java.nio.charset.StandardCharsets;

/**
 * REALM: the realm of the long-term credentials, as UTF-8 text.
 */
public class STUNRealmAttribute extends STUNAttribute
{
	private String _value;

	public STUNRealmAttribute(String value)
	{
		_value = value;
	}

	static STUNRealmAttribute fromValueBytes(byte[] valueBytes)
	{
		return new STUNRealmAttribute(new String(valueBytes, StandardCharsets.UTF_8));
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
		return "REALM " + _value;
	}
}
