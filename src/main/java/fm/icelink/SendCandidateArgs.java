/*
 * A plain holder of a candidate, the target peer's id and a state object defined by the caller.
 * Each field starts as null and is set through its setter.
 */
package fm.icelink;

/**
 * A candidate that a SignalProvider sends to the peer.
 */
public class SendCandidateArgs
{
	private Candidate _candidate;
	private String _peerId;
	/**
	 * Accepts any object, and nothing in this class reads or interprets it.
	 */
	private Object _peerState;

	public Candidate getCandidate()
	{
		return _candidate;
	}

	public void setCandidate(Candidate value)
	{
		_candidate = value;
	}

	public String getPeerId()
	{
		return _peerId;
	}

	public void setPeerId(String value)
	{
		_peerId = value;
	}

	public Object getPeerState()
	{
		return _peerState;
	}

	public void setPeerState(Object value)
	{
		_peerState = value;
	}
}
