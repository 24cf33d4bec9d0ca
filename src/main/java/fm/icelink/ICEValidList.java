/*
 * Keeps the valid pairs alongside a lock that its owner passes in.
 */
package fm.icelink;

import java.util.ArrayList;

/**
 * The valid pairs of the component (RFC 5245, section 7.1.3.2.2).
 */
class ICEValidList
{
	ArrayList<ICECandidatePair> _candidatePairs = new ArrayList<ICECandidatePair>();
	private Object _lock;

	ICEValidList(Object lock)
	{
		_lock = lock;
	}

	/**
	 * Scans under that lock; an empty list gives false.
	 */
	public boolean getHasNominated()
	{
		synchronized (_lock)
		{
			for (ICECandidatePair pair : _candidatePairs)
			{
				if (pair.getNominated())
				{
					return true;
				}
			}
			return false;
		}
	}
}
