/*
 * Formats an int in decimal, with a leading minus sign for negative values.
 */
package fm;

/**
 * Integer helpers.
 */
public class IntegerExtensions
{
	public static String toString(int value)
	{
		return Integer.toString(value);
	}
}
