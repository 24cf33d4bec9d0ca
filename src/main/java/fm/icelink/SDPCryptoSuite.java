package fm.icelink;

/**
 * The SRTP crypto suite names of RFC 4568 section 6.2 and their EncryptionMode.
 */
public class SDPCryptoSuite
{
	public static String getAESCM128HMACSHA180()
	{
		return "AES_CM_128_HMAC_SHA1_80";
	}

	public static String getAESCM128HMACSHA132()
	{
		return "AES_CM_128_HMAC_SHA1_32";
	}

	public static String getNULLHMACSHA180()
	{
		return "NULL_HMAC_SHA1_80";
	}

	public static String getNULLHMACSHA132()
	{
		return "NULL_HMAC_SHA1_32";
	}

	/**
	 * The suite for a mode, or null for EncryptionMode.Null.
	 */
	public static String getCryptoSuite(EncryptionMode mode)
	{
		// Each mode maps to one suite. Only the four listed modes have a suite.
		switch (mode)
		{
			case Default:
				return getAESCM128HMACSHA180();
			case Aes128Weak:
				return getAESCM128HMACSHA132();
			case NullStrong:
				return getNULLHMACSHA180();
			case NullWeak:
				return getNULLHMACSHA132();
			default:
				return null;
		}
	}

	/**
	 * The mode for a suite; a suite this library does not know gives EncryptionMode.Null.
	 */
	public static EncryptionMode getEncryptionMode(String cryptoSuite)
	{
		for (EncryptionMode mode : EncryptionMode.values())
		{
			// Null is skipped because its suite is null and equals would throw. Matching is
			// case-sensitive, so a lower-case suite name gives Null.
			if (mode != EncryptionMode.Null && getCryptoSuite(mode).equals(cryptoSuite))
			{
				return mode;
			}
		}
		return EncryptionMode.Null;
	}
}
