package fm;

import java.security.SecureRandom;

/**
 * A random number source shared by all threads.
 */
public class LockedRandomizer
{
	private static SecureRandom _random = new SecureRandom();

	/**
	 * Returns a number from 0 up to but not including max.
	 */
	public static int next(int max)
	{
		synchronized (_random)
		{
			// max must be positive, or nextInt throws IllegalArgumentException.
			return _random.nextInt(max);
		}
	}

	/**
	 * Returns a number from min up to but not including max.
	 */
	public static int next(int min, int max)
	{
		// max must exceed min; for example, next(5, 8) gives 5, 6 or 7.
		return min + next(max - min);
	}

	public static void nextBytes(byte[] buffer)
	{
		synchronized (_random)
		{
			_random.nextBytes(buffer);
		}
	}
}
