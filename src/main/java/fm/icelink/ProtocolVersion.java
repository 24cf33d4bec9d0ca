package fm.icelink;

/**
 * A DTLS protocol version: 1.0 (RFC 4347) or 1.2 (RFC 6347).
 */
public enum ProtocolVersion
{
	DTLS10,
	DTLS12
}
