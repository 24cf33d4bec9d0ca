package fm;

/**
 * A length of time in ticks of 100 nanoseconds.
 */
public class TimeSpan
{
	private long _ticks;

	public TimeSpan(long ticks)
	{
		_ticks = ticks;
	}

	public double getTotalMilliseconds()
	{
		// 10000 ticks per millisecond, e.g. 25000 ticks is 2.5 ms.
		return _ticks / 10000.0;
	}
}
