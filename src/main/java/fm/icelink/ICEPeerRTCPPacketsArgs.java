/*
 * Groups the packets with a local candidate, a remote address and a media stream as plain fields;
 * each has a getter and a setter that store and return values with no checks.
 */
package fm.icelink;

/**
 * RTCP packets from the peer that ICEAgent holds until the link is up.
 */
public class ICEPeerRTCPPacketsArgs
{
	private RTCPPacket[] _packets;
	private ICECandidate _localCandidate;
	private TransportAddress _remoteAddress;
	private ICEMediaStream _mediaStream;

	public RTCPPacket[] getPackets()
	{
		return _packets;
	}

	/**
	 * Stores the array reference itself, so the caller's later edits show here.
	 */
	public void setPackets(RTCPPacket[] value)
	{
		_packets = value;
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
}
