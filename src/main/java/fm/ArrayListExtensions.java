package fm;

import java.util.ArrayList;

/**
 * ArrayList helpers.
 */
public class ArrayListExtensions
{
	public static <T> int getCount(ArrayList<T> list)
	{
		return list.size();
	}
}
