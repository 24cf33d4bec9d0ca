package fm;

import java.util.Objects;

/**
 * Global helpers.
 */
public class Global
{
	/**
	 * Compares two values, either of which may be null.
	 */
	public static boolean equals(Object a, Object b)
	{
		return Objects.equals(a, b);
	}
}
