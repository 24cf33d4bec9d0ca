/*
 * Groups one packet with a local candidate, a remote address, a media stream and a media format as
 * plain fields; each has a getter and setter with no checks, and unset fields read null.
 */
package fm.icelink;

/**
 * An RTP packet from the peer that ICEAgent holds until the link is up.
 */
public class ICEPeerRTPPacketArgs
{
	private RTPPacket _packet;
	private ICECandidate _localCandidate;
	private TransportAddress _remoteAddress;
	private ICEMediaStream _mediaStream;
	private ICEMediaFormat _mediaFormat;

	public RTPPacket getPacket()
	{
		return _packet;
	}

	public void setPacket(RTPPacket value)
	{
		_packet = value;
	}

	public ICECandidate getLocalCandidate()
	{
		return _localCandidate;
	}

	public void setLocalCandidate(ICECandidate value)
	{
		_localCandidate = value;
	}

	public TransportAddress getRemoteAddress()
	{
		return _remoteAddress;
	}

	public void setRemoteAddress(TransportAddress value)
	{
		_remoteAddress = value;
	}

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

	/**
	 * Nothing here checks that the format matches the packet's payload type; the setter takes
	 * whatever it is given.
	 */
	public void setMediaFormat(ICEMediaFormat value)
	{
		_mediaFormat = value;
	}
}
