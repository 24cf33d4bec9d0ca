package fm;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Invokes a callback with its state once, a given time after start, unless stopped first.
 */
public class TimeoutTimer
{
	/**
	 * Shared by all timers: two daemon threads run every callback, so a slow callback delays the
	 * others.
	 */
	private static ScheduledExecutorService _scheduler = Executors.newScheduledThreadPool(2, runnable ->
	{
		Thread thread = new Thread(runnable, "TimeoutTimer");
		thread.setDaemon(true);
		return thread;
	});

	private SingleAction<Object> _callback;
	private Object _state;
	private ScheduledFuture<?> _future;

	public TimeoutTimer(SingleAction<Object> callback, Object state)
	{
		_callback = callback;
		_state = state;
	}

	/**
	 * Starts the timer; the callback runs after timeout milliseconds.
	 */
	public synchronized void start(int timeout) throws Exception
	{
		// A timer starts only once; stop does not clear _future, so a stopped timer cannot be
		// restarted.
		if (_future != null)
		{
			throw new Exception("Timer is already started.");
		}
		_future = _scheduler.schedule(() -> _callback.invoke(_state), timeout, TimeUnit.MILLISECONDS);
	}

	/**
	 * Stops the timer; returns false if the callback already ran or the timer never started.
	 */
	public synchronized boolean stop()
	{
		// cancel(false) does not interrupt a callback that is already running.
		return _future != null && _future.cancel(false);
	}
}
