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

	/**
	 * Returns the value as the type, or null if it is not one.
	 */
	public static <T> T tryCast(Object value, Class<T> type)
	{
		// A null value gives null, since isInstance is false for null.
		return type.isInstance(value) ? type.cast(value) : null;
	}
}
