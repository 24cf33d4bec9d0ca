package fm.icelink;

/**
 * Raised when a server Binding gave a server-reflexive candidate.
 */
public class ICEServerBindSuccessArgs extends ICEServerBindCompleteArgs
{
	/**
	 * The candidate learned from the server's Binding response.
	 */
	private ICEUdpServerReflexiveCandidate _serverReflexiveCandidate;

	public ICEUdpServerReflexiveCandidate getServerReflexiveCandidate()
	{
		return _serverReflexiveCandidate;
	}

	public void setServerReflexiveCandidate(ICEUdpServerReflexiveCandidate value)
	{
		_serverReflexiveCandidate = value;
	}
}
