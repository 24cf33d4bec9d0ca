package fm;

/**
 * A thread that runs a callback, handing it the thread. The callback typically loops, bracketing
 * each pass with loopBegin and loopEnd.
 */
public class ManagedThread
{
	private Thread _thread;

	public ManagedThread(SingleAction<ManagedThread> callback)
	{
		// The callback gets this wrapper, not the Thread, so it can call loopBegin and loopEnd.
		_thread = new Thread(() -> callback.invoke(this), "ManagedThread");
	}

	/**
	 * A background thread does not keep the process alive.
	 */
	public void setIsBackground(boolean value)
	{
		// Must be called before start, since Thread.setDaemon throws once the thread is running.
		_thread.setDaemon(value);
	}

	public void start()
	{
		_thread.start();
	}

	/**
	 * Marks the start of a loop pass. A Java thread blocks natively between passes, so there is
	 * nothing to set up.
	 */
	public void loopBegin()
	{
	}

	/**
	 * Marks the end of a loop pass; there is nothing to release on a Java thread.
	 */
	public void loopEnd()
	{
	}

	/**
	 * Blocks the calling thread for the milliseconds given.
	 */
	public static void sleep(int milliseconds) throws InterruptedException
	{
		// An interrupt ends the sleep early with InterruptedException.
		Thread.sleep(milliseconds);
	}
}
