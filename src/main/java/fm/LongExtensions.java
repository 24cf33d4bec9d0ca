/*
 * Formats a long in decimal, with a leading minus sign for negative values.
 */
package fm;

/**
 * Long helpers.
 */
public class LongExtensions
{
	public static String toString(long value)
	{
		return Long.toString(value);
	}
}
