/*
 * Thin wrappers over Math. pow returns a double, so pow(2, -1) gives 0.5 and large results go
 * beyond int range.
 */
package fm;

/**
 * Math helpers.
 */
public class MathAssistant
{
	public static int max(int a, int b)
	{
		return Math.max(a, b);
	}

	public static int min(int a, int b)
	{
		return Math.min(a, b);
	}

	public static long max(long a, long b)
	{
		return Math.max(a, b);
	}

	public static long min(long a, long b)
	{
		return Math.min(a, b);
	}

	public static double pow(int x, int y)
	{
		return Math.pow(x, y);
	}
}
