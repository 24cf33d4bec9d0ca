/*
 * Carries the peer's id, the received candidate and the peer state object given with it. The
 * constructor sets all three, and no method changes them afterwards.
 */
package fm.icelink;

/**
 * A candidate that a SignalProvider received from a peer.
 */
public class ReceiveCandidateArgs
{
	private String _peerId;
	private Candidate _candidate;
	private Object _peerState;

	public ReceiveCandidateArgs(String peerId, Candidate candidate, Object peerState)
	{
		_peerId = peerId;
		_candidate = candidate;
		_peerState = peerState;
	}

	public String getPeerId()
	{
		return _peerId;
	}

	public Candidate getCandidate()
	{
		return _candidate;
	}

	public Object getPeerState()
	{
		return _peerState;
	}
}
