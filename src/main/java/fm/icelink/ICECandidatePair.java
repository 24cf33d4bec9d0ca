package fm.icelink;

import fm.Global;
import fm.Log;
import fm.TimeoutTimer;

/**
 * A pair of a local and a remote candidate (RFC 5245, section 5.7). A check on the pair that
 * succeeds yields its valid pair (section 7.1.3.2.2), which may have another local candidate;
 * the valid pair is the one that gets nominated and carries media and keep-alives.
 */
class ICECandidatePair
{
	private ICECandidate _localCandidate;
	private ICECandidate _remoteCandidate;
	private long _priority;
	/**
	 * Pairs start Waiting, so the check thread can take a new pair without unfreezing it.
	 */
	private volatile ICECandidatePairState _state = ICECandidatePairState.Waiting;
	/**
	 * These fields are read by the check thread, timers and receive threads without a lock, hence
	 * volatile.
	 */
	private volatile ICECandidatePair _validPair;
	private volatile boolean _nominated;
	private volatile boolean _useCandidateReceived;
	private int _keepAliveInterval;
	private TimeoutTimer _keepAliveTimer;
	private boolean _keepAliveRunning;

	public ICECandidatePair(ICECandidate localCandidate, ICECandidate remoteCandidate)
	{
		_localCandidate = localCandidate;
		_remoteCandidate = remoteCandidate;
	}

	public ICECandidate getLocalCandidate()
	{
		return _localCandidate;
	}

	public ICECandidate getRemoteCandidate()
	{
		return _remoteCandidate;
	}

	public long getPriority()
	{
		return _priority;
	}

	/**
	 * Sets the pair priority of RFC 5245, section 5.7.2, from the agent's role: with G the
	 * controlling and D the controlled agent's candidate priority, 2^32 * MIN(G,D) + 2 * MAX(G,D)
	 * + (G > D ? 1 : 0).
	 */
	public void assignPriority(ICEAgentRole role)
	{
		boolean controlling = Global.equals(role, ICEAgentRole.Controlling);
		long g = controlling ? _localCandidate.getPriority() : _remoteCandidate.getPriority();
		long d = controlling ? _remoteCandidate.getPriority() : _localCandidate.getPriority();
		// With G = 10 and D = 7: 7 * 2^32 + 2 * 10 + 1 = 30064771093. Both agents get the same
		// value, since G and D swap with the role.
		_priority = (Math.min(g, d) << 32) + 2 * Math.max(g, d) + ((g > d) ? 1 : 0);
	}

	public ICECandidatePairState getState()
	{
		return _state;
	}

	public void setState(ICECandidatePairState state)
	{
		_state = state;
	}

	/**
	 * The valid pair found by this pair's successful check; null until then.
	 */
	public ICECandidatePair getValidPair()
	{
		return _validPair;
	}

	void setValidPair(ICECandidatePair validPair)
	{
		_validPair = validPair;
	}

	public boolean getNominated()
	{
		return _nominated;
	}

	public void setNominated(boolean nominated)
	{
		_nominated = nominated;
	}

	/**
	 * Set on the controlled side when the peer sent USE-CANDIDATE on this pair before its own
	 * check succeeded; the pair is nominated once it does.
	 */
	public boolean getUseCandidateReceived()
	{
		return _useCandidateReceived;
	}

	public void setUseCandidateReceived(boolean useCandidateReceived)
	{
		_useCandidateReceived = useCandidateReceived;
	}

	public int getKeepAliveInterval()
	{
		return _keepAliveInterval;
	}

	/**
	 * The time between keep-alives in milliseconds; 0 or less sends none.
	 */
	public void setKeepAliveInterval(int keepAliveInterval)
	{
		_keepAliveInterval = keepAliveInterval;
	}

	/**
	 * Sends one keep-alive (RFC 5245, section 10): an authenticated Binding request, which the
	 * peer answers, so both sides see traffic.
	 */
	public void keepAlive() throws Exception
	{
		ICEComponent component = _localCandidate.getComponent();
		// A local candidate never added to a component has none; then nothing is sent.
		if (component != null)
		{
			component.sendKeepAlive(this);
		}
	}

	/**
	 * Starts sending keep-alives at the interval, unless the local candidate leaves them to the
	 * application.
	 */
	public synchronized void startKeepAlive()
	{
		// A second start would run a second timer chain and double the keep-alives.
		if (_keepAliveRunning || _keepAliveInterval <= 0 || _localCandidate.getDisableKeepAliveThread())
		{
			return;
		}
		_keepAliveRunning = true;
		scheduleKeepAlive();
	}

	private synchronized void scheduleKeepAlive()
	{
		// Each tick schedules the next only while running, so stopKeepAlive ends the chain even
		// when a tick is already queued.
		if (_keepAliveRunning)
		{
			final ICECandidatePair pair = this;
			_keepAliveTimer = ICEComponent.startTimer(_keepAliveInterval, () ->
			{
				try
				{
					pair.keepAlive();
				}
				catch (Exception ex)
				{
					// A failed send is only logged, so one error does not end the chain.
					Log.debug("Could not send keep-alive.", ex);
				}
				// Rescheduled after sending, so the gap between keep-alives is the interval plus
				// the time the send took.
				pair.scheduleKeepAlive();
			});
		}
	}

	synchronized void stopKeepAlive()
	{
		_keepAliveRunning = false;
		// Null when no keep-alive was ever scheduled.
		if (_keepAliveTimer != null)
		{
			_keepAliveTimer.stop();
		}
	}

	@Override
	public String toString()
	{
		return _localCandidate.toString() + " -> " + _remoteCandidate.toString();
	}
}
