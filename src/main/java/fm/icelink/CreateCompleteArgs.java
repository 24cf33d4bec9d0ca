package fm.icelink;

import fm.Dynamic;

import org.json.JSONObject;

/**
 * A create that ended, raised after its success or failure.
 */
public class CreateCompleteArgs extends Dynamic
{
	private Link _link;

	public Link getLink()
	{
		return _link;
	}

	public void setLink(Link value)
	{
		_link = value;
	}

	/**
	 * Serializes the values that JSON can carry; the link is left out.
	 */
	public String toJson()
	{
		JSONObject json = new JSONObject();
		// Always "{}". Subclasses parse this and add their own keys.
		return json.toString();
	}
}
