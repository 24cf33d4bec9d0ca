/*
 * Holds how a server Binding turned out: the server asked, the host candidate that asked and its
 * media stream. The success args extend it with the server-reflexive candidate, and the failure
 * args with the exception.
 */
package fm.icelink;

import fm.Dynamic;

/**
 * Raised when a server Binding ends, after its success or failure.
 */
public class ICEServerBindCompleteArgs extends Dynamic
{
	private TransportAddress _serverAddress;
	private ICEUdpHostCandidate _hostCandidate;
	private ICEMediaStream _mediaStream;

	public TransportAddress getServerAddress()
	{
		return _serverAddress;
	}

	public void setServerAddress(TransportAddress value)
	{
		_serverAddress = value;
	}

	public ICEUdpHostCandidate getHostCandidate()
	{
		return _hostCandidate;
	}

	public void setHostCandidate(ICEUdpHostCandidate value)
	{
		_hostCandidate = value;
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
