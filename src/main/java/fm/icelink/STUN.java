package fm.icelink;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * STUN helpers.
 */
public class STUN
{
	/**
	 * The short-term credential key of RFC 5389, section 15.4: the password's UTF-8 bytes.
	 */
	public static byte[] createShortTermKey(String password)
	{
		// The key is the password bytes themselves, with no hashing.
		return password.getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * The long-term credential key of RFC 5389, section 15.4: MD5 of username:realm:password.
	 */
	public static byte[] createLongTermKey(String username, String realm, String password)
	{
		try
		{
			// Gives a 16-byte key; the three parts are joined with ':' before hashing.
			return MessageDigest.getInstance("MD5").digest((username + ":" + realm + ":" + password).getBytes(StandardCharsets.UTF_8));
		}
		catch (NoSuchAlgorithmException ex)
		{
			// every Java platform has MD5
			throw new IllegalStateException(ex);
		}
	}
}
