/*
 * Carries one accept request into TcpSocket.acceptAsync, whose accept thread reads the state and
 * the three callbacks, raising OnSuccess or OnFailure and then OnComplete, and skipping any
 * callback left null.
 */
package fm;

/**
 * One asynchronous accept on a listening TCP socket: the state handed back and the callbacks to
 * raise.
 */
public class TcpAcceptArgs extends Dynamic
{
	/**
	 * Handed unchanged to every success, failure and complete args built for this request.
	 */
	private Object _state;
	private SingleAction<TcpAcceptSuccessArgs> _onSuccess;
	private SingleAction<TcpAcceptFailureArgs> _onFailure;
	private SingleAction<TcpAcceptCompleteArgs> _onComplete;

	public TcpAcceptArgs(Object state)
	{
		_state = state;
	}

	public Object getState()
	{
		return _state;
	}

	public SingleAction<TcpAcceptSuccessArgs> getOnSuccess()
	{
		return _onSuccess;
	}

	/**
	 * The accept thread reads each callback only when the accept ends, so set them all before
	 * calling acceptAsync.
	 */
	public void setOnSuccess(SingleAction<TcpAcceptSuccessArgs> value)
	{
		_onSuccess = value;
	}

	public SingleAction<TcpAcceptFailureArgs> getOnFailure()
	{
		return _onFailure;
	}

	public void setOnFailure(SingleAction<TcpAcceptFailureArgs> value)
	{
		_onFailure = value;
	}

	public SingleAction<TcpAcceptCompleteArgs> getOnComplete()
	{
		return _onComplete;
	}

	public void setOnComplete(SingleAction<TcpAcceptCompleteArgs> value)
	{
		_onComplete = value;
	}
}
