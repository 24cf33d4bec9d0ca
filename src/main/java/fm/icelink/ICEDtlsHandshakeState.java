package fm.icelink;

/**
 * The progress of a component's DTLS handshake.
 */
public enum ICEDtlsHandshakeState
{
	/**
	 * Only the shown code defines these states. Nothing here moves between them.
	 */
	New,
	Running,
	Completed,
	Failed
}
