package fm.icelink;

import java.util.ArrayList;

/**
 * The pairs of the component, highest priority first (RFC 5245, section 5.7). Pairs start
 * Waiting, none frozen, so the check thread takes them in priority order.
 */
class ICECheckList
{
	private volatile ICECheckListState _state;
	/**
	 * Guarded by the component's lock passed in, shared with its other lists.
	 */
	private ArrayList<ICECandidatePair> _candidatePairs = new ArrayList<ICECandidatePair>();
	private Object _lock;
	/**
	 * The component's own list, not a copy: remote candidates it adds are seen here at once.
	 */
	private ArrayList<ICECandidate> _remoteCandidates;

	/**
	 * The list of a component, which guards it with its lock and keeps the remote candidates.
	 */
	ICECheckList(Object lock, ArrayList<ICECandidate> remoteCandidates)
	{
		_lock = lock;
		_remoteCandidates = remoteCandidates;
	}

	/**
	 * Null until the agent starts the checks.
	 */
	public ICECheckListState getState()
	{
		return _state;
	}

	public void setState(ICECheckListState state)
	{
		_state = state;
	}

	public ICECandidatePair[] getCandidatePairs()
	{
		synchronized (_lock)
		{
			// A copy, so callers can iterate without holding the lock.
			return _candidatePairs.toArray(new ICECandidatePair[0]);
		}
	}

	public void addCandidatePair(ICECandidatePair candidatePair)
	{
		synchronized (_lock)
		{
			_candidatePairs.add(candidatePair);
			// Re-sorted after each add, highest priority first; List.sort is stable, so equal
			// priorities keep their order of arrival.
			_candidatePairs.sort((a, b) -> Long.compare(b.getPriority(), a.getPriority()));
		}
	}

	/**
	 * The pair with the same local candidate and a remote candidate of the same address.
	 */
	public ICECandidatePair findMatchingCandidatePair(ICECandidatePair candidatePair)
	{
		ICECandidate remote = candidatePair.getRemoteCandidate();
		return findCandidatePair(candidatePair.getLocalCandidate(), remote.getIPAddress(), remote.getPort());
	}

	ICECandidatePair findCandidatePair(ICECandidate localCandidate, String ipAddress, int port)
	{
		synchronized (_lock)
		{
			for (ICECandidatePair pair : _candidatePairs)
			{
				// Local candidates are compared by identity, remote ones by address, so a
				// peer-reflexive remote with a signalled address finds the signalled pair.
				if (pair.getLocalCandidate() == localCandidate && pair.getRemoteCandidate().hasAddress(ipAddress, port))
				{
					return pair;
				}
			}
			return null;
		}
	}

	/**
	 * A remote candidate with the address, from signalling or learned from a check.
	 */
	public ICECandidate findMatchingRemoteCandidate(String ipAddress, int port)
	{
		synchronized (_lock)
		{
			// Signalled candidates are searched first; the pairs add remote candidates learned
			// only from checks.
			for (ICECandidate candidate : _remoteCandidates)
			{
				if (candidate.hasAddress(ipAddress, port))
				{
					return candidate;
				}
			}
			for (ICECandidatePair pair : _candidatePairs)
			{
				if (pair.getRemoteCandidate().hasAddress(ipAddress, port))
				{
					return pair.getRemoteCandidate();
				}
			}
			return null;
		}
	}
}
