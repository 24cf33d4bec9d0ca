package fm.icelink;

import fm.Dynamic;

/**
 * Raised by ICEAgent for an RTP packet received on a stream.
 */
public class ICEAgentReceiveRTPArgs extends Dynamic
{
	private ICEMediaStream _mediaStream;
	/**
	 * The format matching the packet, so a handler need not look up the payload type itself.
	 */
	private ICEMediaFormat _mediaFormat;
	/**
	 * Already decrypted: the component raises RTP only after its Encryptor accepted the datagram.
	 */
	private RTPPacket _packet;
	private int _streamIndex;
	/**
	 * The two indices differ once streams of several media types are mixed; the media index tells
	 * streams apart across types.
	 */
	private int _mediaIndex;

	public ICEMediaStream getMediaStream()
	{
		return _mediaStream;
	}

	public void setMediaStream(ICEMediaStream value)
	{
		_mediaStream = value;
	}

	public ICEMediaFormat getMediaFormat()
	{
		return _mediaFormat;
	}

	public void setMediaFormat(ICEMediaFormat value)
	{
		_mediaFormat = value;
	}

	public RTPPacket getPacket()
	{
		return _packet;
	}

	public void setPacket(RTPPacket value)
	{
		_packet = value;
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
