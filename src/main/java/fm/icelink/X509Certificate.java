package fm.icelink;

import java.security.MessageDigest;

/**
 * A certificate in DER form, as Certificate.toX509 gives it.
 */
public class X509Certificate
{
	private byte[] _der;

	public X509Certificate(byte[] der)
	{
		_der = der;
	}

	/**
	 * The SHA-256 hash of the DER certificate as upper-case hex pairs joined by colons, the form of
	 * the SDP fingerprint attribute (RFC 8122).
	 */
	public String getSha256FingerprintString() throws Exception
	{
		StringBuilder builder = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-256").digest(_der))
		{
			// A colon goes before every pair but the first, so SHA-256's 32 bytes give 32 pairs
			// and 31 colons.
			if (builder.length() > 0)
			{
				builder.append(':');
			}
			// Two upper-case digits per byte; for example, 10 gives "0A" and -1 gives "FF".
			builder.append(String.format("%02X", b & 0xFF));
		}
		return builder.toString();
	}
}
