package fm.icelink;

import fm.Dynamic;

/**
 * Raised by ICEAgent for RTCP packets received on a stream.
 */
public class ICEAgentReceiveRTCPArgs extends Dynamic
{
	private ICEMediaStream _mediaStream;
	/**
	 * One received datagram can hold a compound RTCP packet, so it arrives as an array.
	 */
	private RTCPPacket[] _packets;
	/**
	 * The two indices differ once streams of several media types are mixed; the media index tells
	 * streams apart across types.
	 */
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

	public RTCPPacket[] getPackets()
	{
		return _packets;
	}

	public void setPackets(RTCPPacket[] value)
	{
		_packets = value;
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
