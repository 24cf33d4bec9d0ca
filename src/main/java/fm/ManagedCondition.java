package fm;

/**
 * A monitor to wait on until another thread pulses it. Callers may hold its lock
 * (synchronized on it) around a check and the halt, so no pulse is missed in between.
 */
public class ManagedCondition
{
	/**
	 * Waits until pulsed.
	 */
	public synchronized void halt() throws InterruptedException
	{
		// A spurious wakeup can return early, so callers should recheck their condition.
		wait();
	}

	/**
	 * Waits until pulsed or until timeout milliseconds have passed; 0 or less returns at once.
	 */
	public synchronized void halt(int timeout) throws InterruptedException
	{
		// wait(0) would block until pulsed, so a non-positive timeout returns at once.
		if (timeout > 0)
		{
			wait(timeout);
		}
	}

	/**
	 * Wakes every thread waiting in halt.
	 */
	public synchronized void pulse()
	{
		notifyAll();
	}
}
