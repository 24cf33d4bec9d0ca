package fm.icelink;

/**
 * An RTP media format of a stream, as an SDP rtpmap attribute gives it (RFC 4566, section 6):
 * payload type, encoding name, clock rate and encoding parameters (the channels, for audio).
 */
public class ICEMediaFormat
{
	private byte _rtpPayloadType;
	private String _encodingName;
	private int _clockRate;
	private String _encodingParameters;

	public ICEMediaFormat(int rtpPayloadType, String encodingName, int clockRate, String encodingParameters)
	{
		// Payload types run from 0 to 127 and fit a signed byte. Larger values wrap, for example
		// 200 becomes -56.
		_rtpPayloadType = (byte)rtpPayloadType;
		_encodingName = encodingName;
		_clockRate = clockRate;
		_encodingParameters = encodingParameters;
	}

	public byte getRtpPayloadType()
	{
		return _rtpPayloadType;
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
	 * Null where the format has none.
	 */
	public String getEncodingParameters()
	{
		return _encodingParameters;
	}
}
