package fm.icelink;

import fm.Dynamic;

import org.json.JSONObject;

/**
 * A link that starts opening, and whether it sent the offer.
 */
public class LinkInitArgs extends Dynamic
{
	private Link _link;
	private Conference _conference;
	/**
	 * True when this side sent the offer, false when it answers.
	 */
	private boolean _initiator;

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

	public boolean getInitiator()
	{
		return _initiator;
	}

	public void setInitiator(boolean value)
	{
		_initiator = value;
	}

	/**
	 * Serializes the initiator flag; the link and conference are left out.
	 */
	public String toJson()
	{
		JSONObject json = new JSONObject();
		json.put("initiator", _initiator);
		return json.toString();
	}
}
