package fm.icelink;

import fm.Convert;
import fm.LockedRandomizer;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * The ICE password "a=ice-pwd" (RFC 5245 section 15.4).
 */
public class SDPIcePasswordAttribute extends SDPAttribute
{
	public SDPIcePasswordAttribute(String password)
	{
		super("ice-pwd", password);
	}

	public String getPassword()
	{
		return getValue();
	}

	/**
	 * A password of 24 ice-chars derived from the username fragment and 16 fresh random bytes:
	 * the SHA-256 of both, cut to 18 bytes and written in base64. The random bytes give it the
	 * 128 bits of randomness RFC 5245 asks for, since the fragment itself is public.
	 */
	public static String generatePassword(String ufrag) throws Exception
	{
		byte[] random = new byte[16];
		LockedRandomizer.nextBytes(random);
		MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
		// The fragment is hashed before the random bytes; digest adds them and finishes.
		sha256.update(ufrag.getBytes(StandardCharsets.UTF_8));
		byte[] hash = sha256.digest(random);
		// 18 is a multiple of 3, so base64 gives exactly 24 characters and no '=' padding, which
		// is not an ice-char.
		byte[] bytes = new byte[18];
		System.arraycopy(hash, 0, bytes, 0, bytes.length);
		return Convert.toBase64String(bytes);
	}
}
