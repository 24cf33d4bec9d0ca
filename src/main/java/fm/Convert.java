/*
 * Encodes bytes as standard Base64 with '=' padding and no line breaks.
 */
package fm;

import java.util.Base64;

/**
 * Conversions.
 */
public class Convert
{
	public static String toBase64String(byte[] value)
	{
		return Base64.getEncoder().encodeToString(value);
	}
}
