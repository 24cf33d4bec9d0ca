package fm.icelink;

/**
 * An SDP attribute line (RFC 4566 section 5.13), "a=name:value" or the flag form "a=name".
 * Names this library knows are read into their subclasses; any other attribute stays a plain
 * SDPAttribute holding its name and value, so it is written back unchanged.
 */
public class SDPAttribute
{
	private String _name;
	private String _value;

	/**
	 * For subclasses that override getValue. The stored value stays null.
	 */
	protected SDPAttribute(String name)
	{
		_name = name;
	}

	SDPAttribute(String name, String value)
	{
		_name = name;
		_value = value;
	}

	public String getName()
	{
		return _name;
	}

	/**
	 * The text after "name:", or null for a flag attribute. Subclasses build it from their fields.
	 */
	public String getValue()
	{
		return _value;
	}

	/**
	 * Reads one attribute line, with or without the leading "a=" and trailing line end.
	 */
	public static SDPAttribute parse(String s)
	{
		// Only trailing CR and LF are removed. Leading and inner whitespace stays.
		s = s.replaceAll("[\r\n]+$", "");
		if (s.startsWith("a="))
		{
			s = s.substring(2);
		}
		// Splits at the first colon only, so values holding colons stay whole:
		// "a=fingerprint:sha-256 AB:CD" gives name "fingerprint" and value "sha-256 AB:CD".
		int colon = s.indexOf(':');
		String name = (colon < 0) ? s : s.substring(0, colon);
		String value = (colon < 0) ? null : s.substring(colon + 1);
		// Names match exactly and case-sensitively. Without a colon the value is null, which only
		// the flag names here expect.
		switch (name)
		{
			case "candidate":
				return SDPCandidateAttribute.parseValue(value);
			case "crypto":
				return SDPCryptoAttribute.parseValue(value);
			case "fingerprint":
				return SDPFingerprintAttribute.parseValue(value);
			case "ice-ufrag":
				return new SDPIceUfragAttribute(value);
			case "ice-pwd":
				return new SDPIcePasswordAttribute(value);
			case "inactive":
				return new SDPInactiveAttribute();
			case "recvonly":
				return new SDPReceiveOnlyAttribute();
			case "sendonly":
				return new SDPSendOnlyAttribute();
			case "sendrecv":
				return new SDPSendReceiveAttribute();
			case "rtcp":
				return SDPRtcpAttribute.parseValue(value);
			case "rtcp-mux":
				return new SDPRtcpMuxAttribute();
			case "rtpmap":
				return SDPRtpMapAttribute.parseValue(value);
			case "sctpmap":
				return SDPSctpMapAttribute.parseValue(value);
			case "sctp-port":
				return new SDPSctpPortAttribute(Integer.parseInt(value.trim()));
			case "max-message-size":
				return new SDPSctpMaxMessageSizeAttribute(Long.parseLong(value.trim()));
			case "setup":
				return new SDPSetupAttribute(value);
			case "ssrc":
				return SDPSsrcAttribute.parseValue(value);
			default:
				return new SDPAttribute(name, value);
		}
	}

	/**
	 * The line without its line end: "a=name:value", or "a=name" when there is no value.
	 */
	public String toString()
	{
		// getValue is overridden, so each subclass supplies its own text here.
		String value = getValue();
		return (value == null) ? "a=" + _name : "a=" + _name + ":" + value;
	}
}
