package fm.icelink;

import fm.Dynamic;

/**
 * Raised by ICEAgent before it first builds or reads a session description.
 */
public class ICEAgentInitArgs extends Dynamic
{
	/**
	 * True on the side that creates the offer, false on the side that answers.
	 */
	private boolean _initiator;

	/**
	 * Whether this side makes the offer.
	 */
	public boolean getInitiator()
	{
		return _initiator;
	}

	public void setInitiator(boolean value)
	{
		_initiator = value;
	}
}
