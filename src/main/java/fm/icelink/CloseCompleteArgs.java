package fm.icelink;

import fm.Dynamic;

import org.json.JSONObject;

/**
 * A link that has closed: the reason given and the exception closing raised, if any.
 */
public class CloseCompleteArgs extends Dynamic
{
	private Link _link;
	private String _reason;
	private Exception _exception;

	public Link getLink()
	{
		return _link;
	}

	public void setLink(Link value)
	{
		_link = value;
	}

	public String getReason()
	{
		return _reason;
	}

	public void setReason(String value)
	{
		_reason = value;
	}

	public Exception getException()
	{
		return _exception;
	}

	public void setException(Exception value)
	{
		_exception = value;
	}

	/**
	 * Serializes the values that JSON can carry; the link is left out.
	 */
	public String toJson()
	{
		JSONObject json = new JSONObject();
		// A null reason removes the key, so it is left out.
		json.put("reason", _reason);
		// Only the message is written. A null exception or a null message leaves the key out.
		json.put("exception", _exception == null ? null : _exception.getMessage());
		return json.toString();
	}
}
