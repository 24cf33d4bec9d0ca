package fm.icelink;

/**
 * A media line for an RTP profile; its formats are RTP payload types.
 */
public class SDPRtpAvpMedia extends SDPMedia
{
	public SDPRtpAvpMedia(String mediaType, int transportPort, String transportProtocol, int[] formats)
	{
		super(mediaType, transportPort, transportProtocol, join(formats));
	}

	/**
	 * Takes the formats as parsed text, kept as given.
	 */
	SDPRtpAvpMedia(String mediaType, int transportPort, String transportProtocol, String formats)
	{
		super(mediaType, transportPort, transportProtocol, formats);
	}

	private static String join(int[] formats)
	{
		StringBuilder builder = new StringBuilder();
		for (int format : formats)
		{
			// {0, 8, 101} gives "0 8 101"; an empty array gives "".
			builder.append((builder.length() == 0) ? "" : " ").append(format);
		}
		return builder.toString();
	}

	/**
	 * The profile for a mode: RTP/AVP (RFC 3551), with "S" for SRTP (RFC 3711) and a trailing
	 * "F" for the extended feedback profile (RFC 4585, RFC 5124).
	 */
	public static String fromRtpMode(RtpMode rtpMode, boolean secure)
	{
		// Extended and secure gives "RTP/SAVPF"; Basic and not secure gives "RTP/AVP".
		return "RTP/" + (secure ? "SAVP" : "AVP") + ((rtpMode == RtpMode.Extended) ? "F" : "");
	}

	/**
	 * The mode of a profile: Extended for a feedback profile (ending in "F"), else Basic.
	 */
	public static RtpMode toRtpMode(String transportProtocol)
	{
		// Only the last letter counts, so "UDP/TLS/RTP/SAVPF" is Extended too.
		return transportProtocol.endsWith("F") ? RtpMode.Extended : RtpMode.Basic;
	}
}
