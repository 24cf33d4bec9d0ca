package fm.icelink;

/**
 * A media line for SCTP over DTLS; its format is the SCTP port.
 */
public class SDPSctpMedia extends SDPMedia
{
	public SDPSctpMedia(String mediaType, int transportPort, String transportProtocol, String format)
	{
		// The format is a single SCTP port as text, not a payload type list.
		super(mediaType, transportPort, transportProtocol, format);
	}

	/**
	 * "DTLS/SCTP", the transport that goes with the sctpmap attribute.
	 */
	public static String getDtlsSctpTransportProtocol()
	{
		return "DTLS/SCTP";
	}
}
