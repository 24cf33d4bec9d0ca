/*
 * Adds the two candidates a successful Allocate yields to the completed-Allocate args. Both are
 * plain fields that stay null until they are set.
 */
package fm.icelink;

/**
 * Raised when a server Allocate gave a relayed candidate and a server-reflexive one.
 */
public class ICEServerAllocateSuccessArgs extends ICEServerAllocateCompleteArgs
{
	private ICEUdpServerReflexiveCandidate _serverReflexiveCandidate;
	/**
	 * ICEUdpRelayedCandidate's constructor sets the candidate's related address to the mapped
	 * address.
	 */
	private ICEUdpRelayedCandidate _relayedCandidate;

	public ICEUdpServerReflexiveCandidate getServerReflexiveCandidate()
	{
		return _serverReflexiveCandidate;
	}

	public void setServerReflexiveCandidate(ICEUdpServerReflexiveCandidate value)
	{
		_serverReflexiveCandidate = value;
	}

	public ICEUdpRelayedCandidate getRelayedCandidate()
	{
		return _relayedCandidate;
	}

	public void setRelayedCandidate(ICEUdpRelayedCandidate value)
	{
		_relayedCandidate = value;
	}
}
