package fm;

/**
 * Rethrows an exception that a handler threw where nobody could catch it.
 */
public class AsyncException
{
	/**
	 * Throws the exception on a new thread, so it reaches the thread's uncaught exception handler
	 * instead of unwinding the caller; the source names where it came from.
	 */
	public static void asyncThrow(Exception ex, String source)
	{
		Thread thread = new Thread(() ->
		{
			// The original exception travels as the cause.
			throw new RuntimeException("Unhandled exception in " + source + ".", ex);
		}, "AsyncException");
		// A daemon thread, so the rethrow never keeps the process from exiting.
		thread.setDaemon(true);
		thread.start();
	}
}
