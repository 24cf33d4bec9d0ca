package fm;

import org.json.JSONArray;

/**
 * JSON serialization of simple values exchanged with script.
 */
public class Serializer
{
	/**
	 * Serializes a string array to a JSON array; a null array gives "null".
	 */
	public static String serializeStringArray(String[] value)
	{
		if (value == null)
		{
			// deserializeStringArray turns this back into null.
			return "null";
		}
		return new JSONArray(value).toString();
	}

	/**
	 * Deserializes a JSON array of strings; null or "null" gives null, and null elements stay null.
	 */
	public static String[] deserializeStringArray(String json)
	{
		if (json == null || json.equals("null"))
		{
			return null;
		}
		JSONArray array = new JSONArray(json);
		String[] value = new String[array.length()];
		for (int i = 0; i < value.length; i++)
		{
			// JSON null elements stay null rather than becoming text.
			value[i] = array.isNull(i) ? null : array.getString(i);
		}
		return value;
	}
}
