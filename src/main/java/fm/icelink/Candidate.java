package fm.icelink;

import fm.NullableInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * An ICE candidate that two peers exchange: the index of the SDP media description it belongs
 * to, the whole SDP candidate attribute ("a=candidate:...") and the kind of address it offers.
 */
public class Candidate
{
	/**
	 * Starts without a value. setSdpMediaIndex gives it one, and no setter clears it again.
	 */
	private NullableInteger _sdpMediaIndex = new NullableInteger(0, false);
	private String _sdpCandidateAttribute;
	private CandidateType _type;

	public Candidate()
	{
	}

	/**
	 * The index of the SDP media description (the stream) the candidate belongs to, if it names
	 * one.
	 */
	public NullableInteger getSdpMediaIndex()
	{
		return _sdpMediaIndex;
	}

	public void setSdpMediaIndex(int value)
	{
		_sdpMediaIndex = new NullableInteger(value, true);
	}

	public String getSdpCandidateAttribute()
	{
		return _sdpCandidateAttribute;
	}

	public void setSdpCandidateAttribute(String value)
	{
		_sdpCandidateAttribute = value;
	}

	public CandidateType getType()
	{
		return _type;
	}

	public void setType(CandidateType value)
	{
		_type = value;
	}

	/**
	 * Writes {"sdpMediaIndex": n, "sdpCandidateAttribute": "...", "type": "Private"}, leaving out
	 * what is absent.
	 */
	public String toJson()
	{
		return toJsonObject(this).toString();
	}

	public static Candidate fromJson(String json)
	{
		JSONObject object = new JSONObject(json);
		Candidate candidate = new Candidate();
		// isNull is true for a missing key and for JSON null, so both leave the index without a
		// value. A value that is not an integer makes getInt throw.
		if (!object.isNull("sdpMediaIndex"))
		{
			candidate.setSdpMediaIndex(object.getInt("sdpMediaIndex"));
		}
		// A missing key or JSON null gives null, not the text "null".
		candidate._sdpCandidateAttribute = object.optString("sdpCandidateAttribute", null);
		// Gives null when the key is missing or names no CandidateType constant.
		candidate._type = object.optEnum(CandidateType.class, "type");
		return candidate;
	}

	/**
	 * The JSON object of a candidate; null for none.
	 */
	static JSONObject toJsonObject(Candidate candidate)
	{
		if (candidate == null)
		{
			return null;
		}
		JSONObject json = new JSONObject();
		if (candidate._sdpMediaIndex.getHasValue())
		{
			json.put("sdpMediaIndex", candidate._sdpMediaIndex.getValue());
		}
		// org.json's put with a null value removes the key, so a null attribute or type is left
		// out.
		json.put("sdpCandidateAttribute", candidate._sdpCandidateAttribute);
		// The enum is written as its constant name, such as "Relay".
		json.put("type", candidate._type);
		return json;
	}

	/**
	 * Writes the candidates as a JSON array of candidate objects.
	 */
	public static String toJsonMultiple(Candidate[] candidates)
	{
		JSONArray json = new JSONArray();
		for (Candidate candidate : candidates)
		{
			// A null candidate becomes JSON null in the array. A null array throws
			// NullPointerException.
			json.put(toJsonObject(candidate));
		}
		return json.toString();
	}

	/**
	 * Writes the types as a JSON array of their names.
	 */
	public static String typesToJsonMultiple(CandidateType[] types)
	{
		return new JSONArray(types).toString();
	}

	/**
	 * Writes the mode as a JSON string of its name, or null.
	 */
	public static String modeToJson(CandidateMode mode)
	{
		return JSONObject.valueToString(mode);
	}

	public static CandidateMode modeFromJson(String json)
	{
		Object value = new JSONTokener(json).nextValue();
		// Any non-string value, JSON null included, gives null. An unknown name makes valueOf
		// throw IllegalArgumentException.
		return value instanceof String ? CandidateMode.valueOf((String)value) : null;
	}
}
