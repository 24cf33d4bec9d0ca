package fm.icelink;

import fm.Dynamic;

/**
 * Raised before each send of a STUN request; a handler may cancel that send.
 */
public class ICESendRequestBeforeSendArgs extends Dynamic
{
	/**
	 * The broker about to send the request.
	 */
	private ICEMessageBroker _messageBroker;
	private STUNMessage _request;
	private TransportAddress _address;
	/**
	 * Counts the sends before this one.
	 */
	private int _attempt;
	private TransportAddress _turnRelay;
	/**
	 * False by default. Setting it to true skips only this send.
	 */
	private boolean _cancel;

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

	public boolean getCancel()
	{
		return _cancel;
	}

	public void setCancel(boolean value)
	{
		_cancel = value;
	}
}
