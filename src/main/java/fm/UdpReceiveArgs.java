/*
 * Carries one receive request into UdpSocket.receiveAsync, which holds it as the single pending
 * receive until a queued datagram or a close ends it; a pool thread then raises OnSuccess or
 * OnFailure, then OnComplete, skipping null callbacks.
 */
package fm;

/**
 * One asynchronous receive on a UDP socket: the state handed back and the callbacks to raise.
 */
public class UdpReceiveArgs extends Dynamic
{
	/**
	 * Handed unchanged to each success, failure and complete args.
	 */
	private Object _state;
	private SingleAction<UdpReceiveSuccessArgs> _onSuccess;
	private SingleAction<UdpReceiveFailureArgs> _onFailure;
	private SingleAction<UdpReceiveCompleteArgs> _onComplete;

	public UdpReceiveArgs(Object state)
	{
		_state = state;
	}

	public Object getState()
	{
		return _state;
	}

	public SingleAction<UdpReceiveSuccessArgs> getOnSuccess()
	{
		return _onSuccess;
	}

	public void setOnSuccess(SingleAction<UdpReceiveSuccessArgs> value)
	{
		_onSuccess = value;
	}

	public SingleAction<UdpReceiveFailureArgs> getOnFailure()
	{
		return _onFailure;
	}

	public void setOnFailure(SingleAction<UdpReceiveFailureArgs> value)
	{
		_onFailure = value;
	}

	public SingleAction<UdpReceiveCompleteArgs> getOnComplete()
	{
		return _onComplete;
	}

	public void setOnComplete(SingleAction<UdpReceiveCompleteArgs> value)
	{
		_onComplete = value;
	}
}
