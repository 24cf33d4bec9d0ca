package fm.icelink;

import fm.Dynamic;

import org.json.JSONObject;

/**
 * An offer or answer that a link accepted.
 */
public class AcceptSuccessArgs extends Dynamic
{
	private Link _link;
	private OfferAnswer _offerAnswer;

	public Link getLink()
	{
		return _link;
	}

	public void setLink(Link value)
	{
		_link = value;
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
	 * Serializes the values that JSON can carry; the link is left out.
	 */
	public String toJson()
	{
		JSONObject json = new JSONObject();
		json.put("offerAnswer", OfferAnswer.toJsonObject(_offerAnswer));
		return json.toString();
	}
}
