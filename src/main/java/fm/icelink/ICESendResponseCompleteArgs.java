package fm.icelink;

import fm.Dynamic;

/**
 * Raised when sending a STUN response ends, after its success or failure.
 */
public class ICESendResponseCompleteArgs extends Dynamic
{
	/**
	 * These values are copied from the response's arguments when the send ends.
	 */
	private STUNMessage _response;
	private TransportAddress _address;
	/**
	 * Null when the response went directly.
	 */
	private TransportAddress _turnRelay;

	public STUNMessage getResponse()
	{
		return _response;
	}

	public void setResponse(STUNMessage value)
	{
		_response = value;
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
