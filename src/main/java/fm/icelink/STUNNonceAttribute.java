/*
 * Holds the NONCE attribute as a string and decodes and encodes its value as UTF-8. Any byte array
 * decodes, because malformed sequences become replacement characters, so fromValueBytes never
 * returns null.
 */
package fm.icelink;

import java.nio.charset.StandardCharsets;

/**
 * NONCE: the nonce the server handed out, as UTF-8 text.
 */
public class STUNNonceAttribute extends STUNAttribute
{
	private String _value;

	public STUNNonceAttribute(String value)
	{
		_value = value;
	}

	static STUNNonceAttribute fromValueBytes(byte[] valueBytes)
	{
		return new STUNNonceAttribute(new String(valueBytes, StandardCharsets.UTF_8));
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
		return "NONCE " + _value;
	}
}
