package fm.icelink;

/**
 * The media line "m=media port[/number] proto fmt ..." (RFC 4566 section 5.14). The formats are
 * kept as the text after the transport protocol.
 */
public class SDPMedia
{
	private String _mediaType;
	private int _transportPort;
	/**
	 * 0 when the m= line had no "/number". toString then writes the port alone.
	 */
	private int _numberOfPorts;
	private String _transportProtocol;
	private String _formatDescription;

	public SDPMedia(String mediaType, int transportPort, String transportProtocol, String formatDescription)
	{
		_mediaType = mediaType;
		_transportPort = transportPort;
		_transportProtocol = transportProtocol;
		_formatDescription = formatDescription;
	}

	/**
	 * "audio", "video", "application" and so on.
	 */
	public String getMediaType()
	{
		return _mediaType;
	}

	/**
	 * The port; 0 marks a rejected or disabled stream.
	 */
	public int getTransportPort()
	{
		return _transportPort;
	}

	public void setTransportPort(int transportPort)
	{
		_transportPort = transportPort;
	}

	/**
	 * "RTP/AVP", "RTP/SAVPF", "DTLS/SCTP" and so on.
	 */
	public String getTransportProtocol()
	{
		return _transportProtocol;
	}

	/**
	 * Reads the text after "m="; RTP profiles give an SDPRtpAvpMedia, SCTP transports an
	 * SDPSctpMedia.
	 */
	static SDPMedia parse(String value)
	{
		// Limit 4 keeps all formats in one string, spaces included.
		String[] parts = value.trim().split(" +", 4);
		// "9/2" gives port 9 and 2 ports.
		String[] port = parts[1].split("/");
		int transportPort = Integer.parseInt(port[0]);
		// With no formats the description is empty and toString adds no trailing space.
		String formats = (parts.length > 3) ? parts[3] : "";
		SDPMedia media;
		// Substring tests: "UDP/DTLS/SCTP" and "DTLS/SCTP" match here, "RTP/SAVPF" the next test.
		// SCTP wins if both appear.
		if (parts[2].indexOf("SCTP") >= 0)
		{
			media = new SDPSctpMedia(parts[0], transportPort, parts[2], formats);
		}
		else if (parts[2].indexOf("RTP/") >= 0)
		{
			media = new SDPRtpAvpMedia(parts[0], transportPort, parts[2], formats);
		}
		else
		{
			media = new SDPMedia(parts[0], transportPort, parts[2], formats);
		}
		if (port.length > 1)
		{
			media._numberOfPorts = Integer.parseInt(port[1]);
		}
		return media;
	}

	public String toString()
	{
		String port = (_numberOfPorts > 0) ? _transportPort + "/" + _numberOfPorts : Integer.toString(_transportPort);
		String line = "m=" + _mediaType + " " + port + " " + _transportProtocol;
		return _formatDescription.isEmpty() ? line : line + " " + _formatDescription;
	}
}
