package fm;

import java.security.SecureRandom;

/**
 * A random number source shared by all threads.
 */
public class LockedRandomizer
{
	private static SecureRandom _random = new SecureRandom();

	public static void nextBytes(byte[] buffer)
	{
		synchronized (_random)
		{
			_random.nextBytes(buffer);
		}
	}
}
