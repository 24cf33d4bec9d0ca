package fm.icelink;

/**
 * Which side starts the DTLS handshake (RFC 5763): Active is the client, Passive the server,
 * Default lets the offer/answer decide.
 */
public enum EncryptionRole
{
	Default,
	Active,
	Passive
}
