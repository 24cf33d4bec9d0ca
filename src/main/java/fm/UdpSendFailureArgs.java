package fm;

/**
 * A send on a UDP socket that failed.
 */
public class UdpSendFailureArgs extends Dynamic
{
	private Object _state;
	/**
	 * What the send threw, including a failure to resolve the address.
	 */
	private Exception _exception;

	public UdpSendFailureArgs(Object state, Exception exception)
	{
		_state = state;
		_exception = exception;
	}

	public Object getState()
	{
		return _state;
	}

	public Exception getException()
	{
		return _exception;
	}
}
