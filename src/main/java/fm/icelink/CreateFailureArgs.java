package fm.icelink;

import fm.Dynamic;

import org.json.JSONObject;

/**
 * An offer or answer that a link could not create, with the reason.
 */
public class CreateFailureArgs extends Dynamic
{
	private Link _link;
	private Exception _exception;

	public Link getLink()
	{
		return _link;
	}

	public void setLink(Link value)
	{
		_link = value;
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
		json.put("exception", _exception == null ? null : _exception.getMessage());
		return json.toString();
	}
}
