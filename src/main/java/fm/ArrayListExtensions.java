package fm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/**
 * ArrayList helpers.
 */
public class ArrayListExtensions
{
	public static <T> int getCount(ArrayList<T> list)
	{
		return list.size();
	}

	/**
	 * Returns the list itself, for indexing with get and set.
	 */
	public static <T> ArrayList<T> getItem(ArrayList<T> list)
	{
		return list;
	}

	/**
	 * Appends the values in order.
	 */
	public static <T> void addRange(ArrayList<T> list, T[] values)
	{
		// A null array throws NullPointerException before anything is appended.
		list.addAll(Arrays.asList(values));
	}

	public static <T> void addRange(ArrayList<T> list, Collection<? extends T> values)
	{
		list.addAll(values);
	}

	/**
	 * Inserts the value at the index, moving later items up.
	 */
	public static <T> void insert(ArrayList<T> list, int index, T value)
	{
		// The index may equal the size, which appends. A larger index throws
		// IndexOutOfBoundsException.
		list.add(index, value);
	}
}
