package fm.icelink;

import org.json.JSONObject;

/**
 * An SDP offer or answer that two peers exchange to set up a link. The tiebreaker settles which
 * side keeps offering when both offer at once.
 */
public class OfferAnswer
{
	private boolean _isOffer;
	private String _sdpMessage;
	private String _tieBreaker;

	public boolean getIsOffer()
	{
		return _isOffer;
	}

	public void setIsOffer(boolean value)
	{
		_isOffer = value;
	}

	public String getSdpMessage()
	{
		return _sdpMessage;
	}

	public void setSdpMessage(String value)
	{
		_sdpMessage = value;
	}

	public String getTieBreaker()
	{
		return _tieBreaker;
	}

	public void setTieBreaker(String value)
	{
		_tieBreaker = value;
	}

	/**
	 * Writes {"isOffer": ..., "sdpMessage": "...", "tieBreaker": "..."}.
	 */
	public String toJson()
	{
		return toJsonObject(this).toString();
	}

	public static OfferAnswer fromJson(String json)
	{
		// An input that is not a JSON object throws.
		return fromJsonObject(new JSONObject(json));
	}

	/**
	 * The JSON object of an offer or answer; null for none.
	 */
	static JSONObject toJsonObject(OfferAnswer offerAnswer)
	{
		if (offerAnswer == null)
		{
			return null;
		}
		JSONObject json = new JSONObject();
		json.put("isOffer", offerAnswer._isOffer);
		// org.json drops a key put with a null value, so a null SDP or tiebreaker is left out and
		// reads back as null.
		json.put("sdpMessage", offerAnswer._sdpMessage);
		json.put("tieBreaker", offerAnswer._tieBreaker);
		return json;
	}

	static OfferAnswer fromJsonObject(JSONObject json)
	{
		if (json == null)
		{
			return null;
		}
		OfferAnswer offerAnswer = new OfferAnswer();
		// A missing isOffer reads as false, so such an object is taken for an answer.
		offerAnswer._isOffer = json.optBoolean("isOffer");
		// The null default keeps a missing field null rather than turning it into an empty string.
		offerAnswer._sdpMessage = json.optString("sdpMessage", null);
		offerAnswer._tieBreaker = json.optString("tieBreaker", null);
		return offerAnswer;
	}
}
