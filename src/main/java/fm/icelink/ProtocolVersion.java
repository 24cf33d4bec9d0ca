package fm.icelink;

/**
 * A DTLS protocol version: 1.0 (RFC 4347) or 1.2 (RFC 6347).
 */
public enum ProtocolVersion
{
	/**
	 * Each constant wraps the matching BouncyCastle version, which getValue hands to that library.
	 */
	DTLS10(org.bouncycastle.tls.ProtocolVersion.DTLSv10),
	DTLS12(org.bouncycastle.tls.ProtocolVersion.DTLSv12);

	private final org.bouncycastle.tls.ProtocolVersion _value;

	private ProtocolVersion(org.bouncycastle.tls.ProtocolVersion value)
	{
		_value = value;
	}

	/**
	 * The version as org.bouncycastle.tls has it.
	 */
	org.bouncycastle.tls.ProtocolVersion getValue()
	{
		return _value;
	}
}
