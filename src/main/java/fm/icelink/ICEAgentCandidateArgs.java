package fm.icelink;

import fm.Dynamic;

/**
 * Raised by ICEAgent for each local candidate to signal to the peer.
 */
public class ICEAgentCandidateArgs extends Dynamic
{
	/**
	 * The local candidate in the form that is signalled to the peer.
	 */
	private Candidate _candidate;

	public Candidate getCandidate()
	{
		return _candidate;
	}

	public void setCandidate(Candidate value)
	{
		_candidate = value;
	}
}
