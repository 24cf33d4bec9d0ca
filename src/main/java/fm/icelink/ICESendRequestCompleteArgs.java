package fm.icelink;

import fm.Dynamic;

/**
 * Raised when a STUN request ends, after its success or failure.
 */
public class ICESendRequestCompleteArgs extends Dynamic
{
	/**
	 * These values are copied from the request's arguments when it ends.
	 */
	private ICEMessageBroker _messageBroker;
	private STUNMessage _request;
	private TransportAddress _address;
	private int _attempt;
	/**
	 * As configured on the request. 0 or less means it resent until answered.
	 */
	private int _maxAttempts;
	/**
	 * Null when the request went directly.
	 */
	private TransportAddress _turnRelay;

	public ICEMessageBroker getMessageBroker()
	{
		return _messageBroker;
	}

	public void setMessageBroker(ICEMessageBroker value)
	{
		_messageBroker = value;
	}

	public STUNMessage getRequest()
	{
		return _request;
	}

	public void setRequest(STUNMessage value)
	{
		_request = value;
	}

	public TransportAddress getAddress()
	{
		return _address;
	}

	public void setAddress(TransportAddress value)
	{
		_address = value;
	}

	/**
	 * The sends so far.
	 */
	public int getAttempt()
	{
		return _attempt;
	}

	public void setAttempt(int value)
	{
		_attempt = value;
	}

	public int getMaxAttempts()
	{
		return _maxAttempts;
	}

	public void setMaxAttempts(int value)
	{
		_maxAttempts = value;
	}

	/**
	 * The TURN server the message goes through, wrapped in a Send indication; null to send it
	 * directly.
	 */
	public TransportAddress getTurnRelay()
	{
		return _turnRelay;
	}

	public void setTurnRelay(TransportAddress value)
	{
		_turnRelay = value;
	}
}
