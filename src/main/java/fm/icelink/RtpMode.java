package fm.icelink;

/**
 * The RTP profile of a stream: Basic is RTP/AVP (RFC 3551), Extended is RTP/AVPF with RTCP
 * feedback (RFC 4585).
 */
public enum RtpMode
{
	Basic,
	/**
	 * Extended allows RTCP feedback messages such as SLI and RPSI.
	 */
	Extended
}
