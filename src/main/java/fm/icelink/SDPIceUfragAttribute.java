package fm.icelink;

import fm.Convert;
import fm.LockedRandomizer;

/**
 * The ICE username fragment "a=ice-ufrag" (RFC 5245 section 15.4).
 */
public class SDPIceUfragAttribute extends SDPAttribute
{
	public SDPIceUfragAttribute(String ufrag)
	{
		super("ice-ufrag", ufrag);
	}

	public String getUfrag()
	{
		return getValue();
	}

	/**
	 * A random fragment of 8 ice-chars (48 random bits, RFC 5245 asks for at least 24). Base64
	 * uses only letters, digits, '+' and '/', which are exactly the ice-chars.
	 */
	public static String generateUfrag()
	{
		// 6 bytes, a multiple of 3, give exactly 8 base64 characters with no '=' padding.
		byte[] bytes = new byte[6];
		LockedRandomizer.nextBytes(bytes);
		return Convert.toBase64String(bytes);
	}
}
