package fm.icelink;

import fm.Dynamic;
import fm.SingleAction;

/**
 * A STUN request for ICEUdpMessageBroker.sendRequest to send, resend until answered, and report on.
 */
public class ICESendRequestArgs extends Dynamic
{
	private STUNMessage _request;
	private TransportAddress _address;
	/**
	 * Starts at 0, before any send.
	 */
	private int _attempt;
	/**
	 * 0 or less resends until answered.
	 */
	private int _maxAttempts = 7;
	/**
	 * 0 until set.
	 */
	private long _earliestTimeToSend;
	/**
	 * Null by default, so the request goes directly.
	 */
	private TransportAddress _turnRelay;
	private SingleAction<ICESendRequestBeforeSendArgs> _onBeforeSend;
	private SingleAction<ICESendRequestSuccessArgs> _onSuccess;
	private SingleAction<ICESendRequestFailureArgs> _onFailure;
	private SingleAction<ICESendRequestCompleteArgs> _onComplete;

	/**
	 * A new request starts with no sends made and the default of 7 attempts.
	 */
	public ICESendRequestArgs(STUNMessage request, TransportAddress address)
	{
		_request = request;
		_address = address;
	}

	public STUNMessage getRequest()
	{
		return _request;
	}

	public TransportAddress getAddress()
	{
		return _address;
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
	 * The sends after which the request times out; 0 or less resends until answered. The default of
	 * 7 is that of RFC 5389, section 7.2.1.
	 */
	public int getMaxAttempts()
	{
		return _maxAttempts;
	}

	public void setMaxAttempts(int value)
	{
		_maxAttempts = value;
	}

	/**
	 * When the next send is due, in milliseconds on the broker's clock.
	 */
	public long getEarliestTimeToSend()
	{
		return _earliestTimeToSend;
	}

	public void setEarliestTimeToSend(long value)
	{
		_earliestTimeToSend = value;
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

	public SingleAction<ICESendRequestBeforeSendArgs> getOnBeforeSend()
	{
		return _onBeforeSend;
	}

	public void setOnBeforeSend(SingleAction<ICESendRequestBeforeSendArgs> value)
	{
		_onBeforeSend = value;
	}

	public SingleAction<ICESendRequestSuccessArgs> getOnSuccess()
	{
		return _onSuccess;
	}

	public void setOnSuccess(SingleAction<ICESendRequestSuccessArgs> value)
	{
		_onSuccess = value;
	}

	public SingleAction<ICESendRequestFailureArgs> getOnFailure()
	{
		return _onFailure;
	}

	public void setOnFailure(SingleAction<ICESendRequestFailureArgs> value)
	{
		_onFailure = value;
	}

	public SingleAction<ICESendRequestCompleteArgs> getOnComplete()
	{
		return _onComplete;
	}

	public void setOnComplete(SingleAction<ICESendRequestCompleteArgs> value)
	{
		_onComplete = value;
	}
}
