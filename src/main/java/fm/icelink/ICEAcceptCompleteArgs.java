package fm.icelink;

import fm.Dynamic;

/**
 * Raised when ICEAgent.accept ends, after its success or failure.
 */
public class ICEAcceptCompleteArgs extends Dynamic
{
	/**
	 * Success and failure args inherit this, so both carry the offer or answer.
	 */
	private OfferAnswer _offerAnswer;

	public OfferAnswer getOfferAnswer()
	{
		return _offerAnswer;
	}

	public void setOfferAnswer(OfferAnswer value)
	{
		_offerAnswer = value;
	}
}
