package fm.icelink;

/**
 * The flag attribute "a=rtcp-mux": RTP and RTCP share one port (RFC 5761 section 5.1.1).
 */
public class SDPRtcpMuxAttribute extends SDPAttribute
{
	public SDPRtcpMuxAttribute()
	{
		// The name is the whole attribute; it carries no port.
		super("rtcp-mux");
	}
}
