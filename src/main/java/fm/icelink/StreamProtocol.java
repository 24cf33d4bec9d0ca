package fm.icelink;

/**
 * How a stream carries its data: RTP (RFC 3550), or SCTP over DTLS (RFC 8261).
 */
public enum StreamProtocol
{
	Rtp,
	/**
	 * An SCTP stream has no formats and is always described with DTLS.
	 */
	Sctp
}
