package fm.icelink;

import fm.Dynamic;

import org.json.JSONObject;

/**
 * A link that opened, with the streams both sides agreed on.
 */
public class LinkUpArgs extends Dynamic
{
	private Link _link;
	private Conference _conference;
	private Stream[] _negotiatedStreams;

	public Link getLink()
	{
		return _link;
	}

	public void setLink(Link value)
	{
		_link = value;
	}

	public Conference getConference()
	{
		return _conference;
	}

	public void setConference(Conference value)
	{
		_conference = value;
	}

	public Stream[] getNegotiatedStreams()
	{
		return _negotiatedStreams;
	}

	/**
	 * The array is kept as given, not copied.
	 */
	public void setNegotiatedStreams(Stream[] value)
	{
		_negotiatedStreams = value;
	}

	/**
	 * Serializes to an empty object: the link, conference and streams have no JSON form.
	 */
	public String toJson()
	{
		// No field is written, so the result is always {} whatever was set.
		JSONObject json = new JSONObject();
		return json.toString();
	}
}
