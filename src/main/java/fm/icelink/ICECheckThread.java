package fm.icelink;

import fm.EmptyAction;
import fm.EmptyFunction;
import fm.Log;

/**
 * Runs the agent's connectivity checks, one every Ta (RFC 5245, section 5.8 and 16): it asks the
 * agent for the next Waiting pair and has the pair's component check it. The component reports a
 * nomination back through the conclude callback, which lets the agent finish ICE processing.
 */
class ICECheckThread
{
	/**
	 * Ta in milliseconds, the pacing of checks for RTP streams (RFC 5245, section 16.1).
	 */
	private static final int _ta = 20;

	private ICEAgentRole _role;
	private int _keepAliveInterval;
	private EmptyFunction<ICECandidatePair> _getWaitingCandidatePair;
	private EmptyAction _concludeProcessing;
	private Thread _thread;
	private volatile boolean _running;

	/**
	 * getWaitingCandidatePair returns null when no pair waits; concludeProcessing runs after each
	 * nomination.
	 */
	public ICECheckThread(ICEAgentRole role, int keepAliveInterval, EmptyFunction<ICECandidatePair> getWaitingCandidatePair, EmptyAction concludeProcessing)
	{
		_role = role;
		_keepAliveInterval = keepAliveInterval;
		_getWaitingCandidatePair = getWaitingCandidatePair;
		_concludeProcessing = concludeProcessing;
	}

	public synchronized void start()
	{
		// Starting twice does nothing, and a stopped thread is never restarted, since _thread
		// stays set.
		if (_thread != null)
		{
			return;
		}
		_running = true;
		_thread = new Thread(() -> run(), "ICECheckThread");
		// A daemon thread, so a forgotten agent does not keep the JVM alive.
		_thread.setDaemon(true);
		_thread.start();
	}

	/**
	 * Stops checking; checks already sent still complete.
	 */
	public void stop()
	{
		// No interrupt: the loop ends after the current check and sleep, at most about Ta later.
		_running = false;
	}

	private void run()
	{
		while (_running)
		{
			try
			{
				// One pair per pass, so at most about 50 new checks a second with Ta at 20 ms.
				ICECandidatePair pair = _getWaitingCandidatePair.invoke();
				if (pair != null)
				{
					// the valid pair a check yields takes the interval from the pair checked
					pair.setKeepAliveInterval(_keepAliveInterval);
					// Local candidates get their component when added to it, so getComponent is
					// set here.
					pair.getLocalCandidate().getComponent().check(pair, _role, _concludeProcessing);
				}
			}
			catch (Exception ex)
			{
				// An error on one pair is logged and the loop goes on with the next.
				Log.error("Could not perform connectivity check.", ex);
			}
			try
			{
				Thread.sleep(_ta);
			}
			catch (InterruptedException ex)
			{
				// An interrupt ends the thread even while _running is still true.
				return;
			}
		}
	}
}
