package fm;

import java.util.Base64;

/**
 * Encoding helpers.
 */
public class Crypto
{
	/**
	 * Decodes standard Base64 text to bytes.
	 */
	public static byte[] base64Decode(String value)
	{
		// Malformed input throws IllegalArgumentException, and whitespace or line breaks count as
		// malformed.
		return Base64.getDecoder().decode(value);
	}
}
