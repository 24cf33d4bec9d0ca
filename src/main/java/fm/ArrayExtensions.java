/*
 * Returns the element count of object, byte and boolean arrays; a null array throws
 * NullPointerException.
 */
package fm;

/**
 * Array helpers.
 */
public class ArrayExtensions
{
	public static <T> int getLength(T[] array)
	{
		return array.length;
	}

	public static int getLength(byte[] array)
	{
		return array.length;
	}

	public static int getLength(boolean[] array)
	{
		return array.length;
	}
}
