/*
 * Built by UdpSocket only for a receive pending on a closed socket, its exception saying so;
 * OnComplete follows on the same pool thread.
 */
package fm;

/**
 * A receive on a UDP socket that failed.
 */
public class UdpReceiveFailureArgs extends Dynamic
{
	private Object _state;
	private UdpSocket _socket;
	private Exception _exception;

	public UdpReceiveFailureArgs(Object state, UdpSocket socket, Exception exception)
	{
		_state = state;
		_socket = socket;
		_exception = exception;
	}

	public Object getState()
	{
		return _state;
	}

	public UdpSocket getSocket()
	{
		return _socket;
	}

	public Exception getException()
	{
		return _exception;
	}
}
