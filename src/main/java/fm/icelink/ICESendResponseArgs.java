package fm.icelink;

import fm.Dynamic;
import fm.SingleAction;

/**
 * A STUN response for ICEUdpMessageBroker.sendResponse to send once, and the callbacks it raises.
 */
public class ICESendResponseArgs extends Dynamic
{
	/**
	 * Sent once, with no resends.
	 */
	private STUNMessage _response;
	/**
	 * The address the response goes to.
	 */
	private TransportAddress _address;
	/**
	 * Null by default, so the response goes directly unless a relay is set.
	 */
	private TransportAddress _turnRelay;
	private SingleAction<ICESendResponseSuccessArgs> _onSuccess;
	private SingleAction<ICESendResponseFailureArgs> _onFailure;
	private SingleAction<ICESendResponseCompleteArgs> _onComplete;

	/**
	 * The relay and the callbacks stay null until set.
	 */
	public ICESendResponseArgs(STUNMessage response, TransportAddress address)
	{
		_response = response;
		_address = address;
	}

	public STUNMessage getResponse()
	{
		return _response;
	}

	public TransportAddress getAddress()
	{
		return _address;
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

	public SingleAction<ICESendResponseSuccessArgs> getOnSuccess()
	{
		return _onSuccess;
	}

	public void setOnSuccess(SingleAction<ICESendResponseSuccessArgs> value)
	{
		_onSuccess = value;
	}

	public SingleAction<ICESendResponseFailureArgs> getOnFailure()
	{
		return _onFailure;
	}

	public void setOnFailure(SingleAction<ICESendResponseFailureArgs> value)
	{
		_onFailure = value;
	}

	public SingleAction<ICESendResponseCompleteArgs> getOnComplete()
	{
		return _onComplete;
	}

	public void setOnComplete(SingleAction<ICESendResponseCompleteArgs> value)
	{
		_onComplete = value;
	}
}
