package fm.icelink;

import fm.Dynamic;

/**
 * Raised by ICEAgent for an SCTP message received on a stream.
 */
public class ICEAgentReceiveSCTPArgs extends Dynamic
{
	private ICEMediaStream _mediaStream;
	/**
	 * Comes from the SCTP association over DTLS application data, not from the Encryptor that
	 * handles RTP and RTCP.
	 */
	private SCTPMessage _message;
	/**
	 * The channel the association reported the message on, passed through unchanged.
	 */
	private int _channelIndex;
	private int _streamIndex;
	private int _mediaIndex;

	public ICEMediaStream getMediaStream()
	{
		return _mediaStream;
	}

	public void setMediaStream(ICEMediaStream value)
	{
		_mediaStream = value;
	}

	public SCTPMessage getMessage()
	{
		return _message;
	}

	public void setMessage(SCTPMessage value)
	{
		_message = value;
	}

	public int getChannelIndex()
	{
		return _channelIndex;
	}

	public void setChannelIndex(int value)
	{
		_channelIndex = value;
	}

	/**
	 * The position of the stream among the streams of its media type.
	 */
	public int getStreamIndex()
	{
		return _streamIndex;
	}

	public void setStreamIndex(int value)
	{
		_streamIndex = value;
	}

	/**
	 * The position of the stream among all streams.
	 */
	public int getMediaIndex()
	{
		return _mediaIndex;
	}

	public void setMediaIndex(int value)
	{
		_mediaIndex = value;
	}
}
