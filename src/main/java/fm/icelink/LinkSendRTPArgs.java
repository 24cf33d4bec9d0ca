package fm.icelink;

import fm.Dynamic;

/**
 * An RTP packet a link sent.
 */
public class LinkSendRTPArgs extends Dynamic
{
	/**
	 * Each property is a plain field with no checks, so the streams and indexes agree only as far
	 * as the code that fills them in makes them agree.
	 */
	private Link _link;
	private Conference _conference;
	private RTPPacket _packet;
	private Stream _stream;
	/**
	 * Both indexes read 0 until set, which is also a valid first position, so an unset index
	 * cannot be told apart from a real one.
	 */
	private int _streamIndex;
	private int _mediaIndex;
	private Stream _negotiatedStream;
	private StreamFormat _streamFormat;

	public Link getLink()
	{
		return _link;
	}

	public void setLink(Link value)
	{
		_link = value;
	}

	public Conference getConference()
	{
		return _conference;
	}

	public void setConference(Conference value)
	{
		_conference = value;
	}

	public RTPPacket getPacket()
	{
		return _packet;
	}

	public void setPacket(RTPPacket value)
	{
		_packet = value;
	}

	public Stream getStream()
	{
		return _stream;
	}

	public void setStream(Stream value)
	{
		_stream = value;
	}

	/**
	 * The position of the stream among the link's streams of its type.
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
	 * The position of the stream among all the link's streams.
	 */
	public int getMediaIndex()
	{
		return _mediaIndex;
	}

	public void setMediaIndex(int value)
	{
		_mediaIndex = value;
	}

	public Stream getNegotiatedStream()
	{
		return _negotiatedStream;
	}

	public void setNegotiatedStream(Stream value)
	{
		_negotiatedStream = value;
	}

	public StreamFormat getStreamFormat()
	{
		return _streamFormat;
	}

	public void setStreamFormat(StreamFormat value)
	{
		_streamFormat = value;
	}
}
