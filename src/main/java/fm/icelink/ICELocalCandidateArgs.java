package fm.icelink;

/**
 * A local candidate ICEAgent holds until the peer is ready for it.
 */
public class ICELocalCandidateArgs
{
	/**
	 * Null until set.
	 */
	private ICECandidate _candidate;

	public ICECandidate getCandidate()
	{
		return _candidate;
	}

	public void setCandidate(ICECandidate value)
	{
		_candidate = value;
	}
}
