/*
 * Plain holder of how a server Allocate turned out: the server tried, the host candidate that
 * asked, the credentials and the media stream. Each field is set by the caller and read back
 * unchanged. The success args and failure args extend it with the candidates obtained or the
 * exception.
 */
package fm.icelink;

import fm.Dynamic;

/**
 * Raised when a server Allocate ends, after its success or failure.
 */
public class ICEServerAllocateCompleteArgs extends Dynamic
{
	private TransportAddress _serverAddress;
	private ICEUdpHostCandidate _hostCandidate;
	/**
	 * Nothing here checks or defaults these credentials, so each stays null until it is set.
	 */
	private String _username;
	private String _realm;
	private String _password;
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

	public String getUsername()
	{
		return _username;
	}

	public void setUsername(String value)
	{
		_username = value;
	}

	public String getRealm()
	{
		return _realm;
	}

	public void setRealm(String value)
	{
		_realm = value;
	}

	public String getPassword()
	{
		return _password;
	}

	public void setPassword(String value)
	{
		_password = value;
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
