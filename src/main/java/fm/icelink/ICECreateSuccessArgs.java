package fm.icelink;

/**
 * Raised when ICEAgent.create built the local offer or answer.
 */
public class ICECreateSuccessArgs extends ICECreateCompleteArgs
{
	/**
	 * Holds whichever of the offer or answer was built. It is null until set.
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
