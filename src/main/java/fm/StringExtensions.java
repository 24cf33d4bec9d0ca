package fm;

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
			int end = format.indexOf('}', i);
			if (c == '{' && end > i + 1 && format.substring(i + 1, end).matches("\\d+"))
			{
				int index = Integer.parseInt(format.substring(i + 1, end));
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

	public static boolean isNullOrEmpty(String value)
	{
		return value == null || value.length() == 0;
	}

	/**
	 * Returns length characters of the value from startIndex on.
	 */
	public static String substring(String value, int startIndex, int length)
	{
		return value.substring(startIndex, startIndex + length);
	}
}
