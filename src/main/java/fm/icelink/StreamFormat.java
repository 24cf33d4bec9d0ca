package fm.icelink;

/**
 * A media format (codec) of an RTP stream, as an SDP rtpmap attribute describes it (RFC 4566):
 * payload type, encoding name, clock rate and, for audio, the channel count.
 */
public class StreamFormat
{
	private int _payloadType = -1;
	private String _encodingName;
	private int _clockRate;
	private int _channels;

	public StreamFormat(String encodingName, int clockRate)
	{
		this(encodingName, clockRate, 0);
	}

	public StreamFormat(String encodingName, int clockRate, int channels)
	{
		_encodingName = encodingName;
		_clockRate = clockRate;
		_channels = channels;
	}

	/**
	 * The RTP payload type. -1 (the default) lets the link give the format a dynamic one (96 and up).
	 */
	public int getPayloadType()
	{
		return _payloadType;
	}

	public void setPayloadType(int value)
	{
		_payloadType = value;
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
	 * The channel count, the rtpmap encoding parameters; 0 leaves them out.
	 */
	public int getChannels()
	{
		return _channels;
	}

	/**
	 * The first of the negotiated formats with this format's encoding name (in any case), clock rate
	 * and channel count, or null. A channel count left out counts as one channel (RFC 4566).
	 */
	public StreamFormat getMatchingNegotiatedFormat(StreamFormat[] negotiatedFormats)
	{
		// negotiatedFormats must not be null. _encodingName must not be null either, or
		// equalsIgnoreCase throws.
		for (StreamFormat format : negotiatedFormats)
		{
			// Example: a format with 0 channels matches a negotiated one with 1 channel, since
			// both count as one, while 2 channels matches only 2. Payload types are not compared.
			if (_encodingName.equalsIgnoreCase(format.getEncodingName()) && _clockRate == format.getClockRate() && Math.max(_channels, 1) == Math.max(format.getChannels(), 1))
			{
				return format;
			}
		}
		return null;
	}
}
