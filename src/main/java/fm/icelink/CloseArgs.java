package fm.icelink;

import fm.Dynamic;
import fm.SingleAction;

import org.json.JSONObject;

/**
 * What Link.close takes: why the link closes and the callback to raise when it has closed.
 */
public class CloseArgs extends Dynamic
{
	private String _reason;
	private SingleAction<CloseCompleteArgs> _onComplete;

	public CloseArgs()
	{
	}

	public CloseArgs(String reason)
	{
		_reason = reason;
	}

	public String getReason()
	{
		return _reason;
	}

	public void setReason(String value)
	{
		_reason = value;
	}

	public SingleAction<CloseCompleteArgs> getOnComplete()
	{
		return _onComplete;
	}

	public void setOnComplete(SingleAction<CloseCompleteArgs> value)
	{
		_onComplete = value;
	}

	/**
	 * Reads args written as {"reason": "..."}.
	 */
	public static CloseArgs fromJson(String json)
	{
		// A missing or null reason gives null. No callback can come from JSON, so onComplete stays
		// null. Malformed JSON throws JSONException.
		return new CloseArgs(new JSONObject(json).optString("reason", null));
	}
}
