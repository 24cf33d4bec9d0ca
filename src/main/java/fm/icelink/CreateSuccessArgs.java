/*
 * Extends the parent's JSON, an empty object that leaves the link out, with the created offer or
 * answer under "offerAnswer", for a create's success callback.
 */
package fm.icelink;

import org.json.JSONObject;

/**
 * An offer or answer that a link created.
 */
public class CreateSuccessArgs extends CreateCompleteArgs
{
	private OfferAnswer _offerAnswer;

	public OfferAnswer getOfferAnswer()
	{
		return _offerAnswer;
	}

	public void setOfferAnswer(OfferAnswer value)
	{
		_offerAnswer = value;
	}

	@Override
	public String toJson()
	{
		JSONObject json = new JSONObject(super.toJson());
		json.put("offerAnswer", OfferAnswer.toJsonObject(_offerAnswer));
		return json.toString();
	}
}
