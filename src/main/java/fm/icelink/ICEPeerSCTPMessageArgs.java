package fm.icelink;

/**
 * An SCTP message from the peer that ICEAgent holds until the link is up.
 */
public class ICEPeerSCTPMessageArgs
{
	private SCTPMessage _message;
	/**
	 * The channel the message belongs to, by index.
	 */
	private int _channelIndex;
	private ICEMediaStream _mediaStream;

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

	public ICEMediaStream getMediaStream()
	{
		return _mediaStream;
	}

	public void setMediaStream(ICEMediaStream value)
	{
		_mediaStream = value;
	}
}
