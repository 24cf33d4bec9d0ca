package fm;

import java.util.ArrayList;
import java.util.Locale;

/**
 * String helpers.
 */
public class StringExtensions
{
	public static final String empty = "";

	/**
	 * Replaces each {n} in the format with the n-th argument.
	 */
	public static String format(String format, Object... args)
	{
		StringBuilder sb = new StringBuilder();
		int i = 0;
		while (i < format.length())
		{
			char c = format.charAt(i);
			// Searched from i, so a brace with no closing brace after it gives -1 and is copied as
			// is.
			int end = format.indexOf('}', i);
			// Only digits between the braces count, so "{}" and "{x}" stay literal.
			if (c == '{' && end > i + 1 && format.substring(i + 1, end).matches("\\d+"))
			{
				int index = Integer.parseInt(format.substring(i + 1, end));
				// An index past the arguments keeps the placeholder, e.g. "{2}" with two arguments
				// stays "{2}".
				sb.append(index < args.length ? String.valueOf(args[index]) : format.substring(i, end + 1));
				i = end + 1;
			}
			else
			{
				sb.append(c);
				i++;
			}
		}
		return sb.toString();
	}

	/**
	 * Joins the values; a null value counts as empty.
	 */
	public static String concat(String... values)
	{
		StringBuilder sb = new StringBuilder();
		for (String value : values)
		{
			if (value != null)
			{
				sb.append(value);
			}
		}
		return sb.toString();
	}

	public static int getLength(String value)
	{
		return value.length();
	}

	public static int indexOf(String value, String search)
	{
		return value.indexOf(search);
	}

	public static String join(String separator, String[] values)
	{
		return String.join(separator, values);
	}

	/**
	 * Splits at each occurrence of any of the separators; empty parts are kept.
	 */
	public static String[] split(String value, char[] separators)
	{
		ArrayList<String> parts = new ArrayList<String>();
		int start = 0;
		for (int i = 0; i < value.length(); i++)
		{
			for (char separator : separators)
			{
				if (value.charAt(i) == separator)
				{
					// Adjacent separators give an empty part, e.g. "a,,b" on ',' gives "a", "",
					// "b".
					parts.add(value.substring(start, i));
					start = i + 1;
					break;
				}
			}
		}
		// The part after the last separator is always added, so an empty value yields one empty
		// part.
		parts.add(value.substring(start));
		return parts.toArray(new String[0]);
	}

	public static String toLower(String value)
	{
		// Locale.ROOT keeps the result the same whatever the default locale is.
		return value.toLowerCase(Locale.ROOT);
	}

	public static boolean isNullOrEmpty(String value)
	{
		return value == null || value.length() == 0;
	}

	/**
	 * Returns length characters of the value from startIndex on.
	 */
	public static String substring(String value, int startIndex, int length)
	{
		// The third argument is a count, not an end index; running past the end throws.
		return value.substring(startIndex, startIndex + length);
	}
}
