package fm.icelink;

import fm.StringExtensions;

/**
 * The payload type mapping "a=rtpmap:payload-type encoding-name/clock-rate[/encoding-parameters]"
 * (RFC 4566 section 6).
 */
public class SDPRtpMapAttribute extends SDPAttribute
{
	private int _payloadType;
	private String _encodingName;
	private int _clockRate;
	private String _encodingParameters;

	/**
	 * @param encodingParameters For audio the channel count; null or empty when there is none.
	 */
	public SDPRtpMapAttribute(int payloadType, String encodingName, int clockRate, String encodingParameters)
	{
		super("rtpmap");
		_payloadType = payloadType;
		_encodingName = encodingName;
		_clockRate = clockRate;
		_encodingParameters = encodingParameters;
	}

	public int getPayloadType()
	{
		return _payloadType;
	}

	public String getEncodingName()
	{
		return _encodingName;
	}

	public int getClockRate()
	{
		return _clockRate;
	}

	/**
	 * The text after the clock rate, or null when the line has none.
	 */
	public String getEncodingParameters()
	{
		return _encodingParameters;
	}

	public String getValue()
	{
		String value = _payloadType + " " + _encodingName + "/" + _clockRate;
		// An empty parameters string counts as none, so no trailing '/' is written.
		return StringExtensions.isNullOrEmpty(_encodingParameters) ? value : value + "/" + _encodingParameters;
	}

	static SDPRtpMapAttribute parseValue(String value)
	{
		// "111 opus/48000/2" splits into "111" and "opus/48000/2"; the limit keeps any later
		// spaces in the rest.
		String[] parts = value.trim().split(" +", 2);
		// Limit 3 leaves later '/' in the parameters. Without a clock rate, encoding[1] throws.
		String[] encoding = parts[1].split("/", 3);
		return new SDPRtpMapAttribute(Integer.parseInt(parts[0]), encoding[0], Integer.parseInt(encoding[1]), (encoding.length > 2) ? encoding[2] : null);
	}
}
