package fm.icelink;

import fm.Dynamic;

import org.json.JSONObject;

/**
 * A local offer or answer a link created, or a remote one it accepts.
 */
public class LinkOfferAnswerArgs extends Dynamic
{
	private Link _link;
	private Conference _conference;
	private OfferAnswer _offerAnswer;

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

	public OfferAnswer getOfferAnswer()
	{
		return _offerAnswer;
	}

	public void setOfferAnswer(OfferAnswer value)
	{
		_offerAnswer = value;
	}

	/**
	 * Serializes the offer or answer; the link and conference are left out.
	 */
	public String toJson()
	{
		JSONObject json = new JSONObject();
		// A null result from OfferAnswer.toJsonObject leaves the offerAnswer key out, since
		// org.json drops null values.
		json.put("offerAnswer", OfferAnswer.toJsonObject(_offerAnswer));
		return json.toString();
	}
}
