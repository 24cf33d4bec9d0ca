/*
 * Built by TcpSocket.acceptAsync when accepting throws; the listening socket, the request's state
 * and the exception go to OnFailure, and OnComplete still follows.
 */
package fm;

/**
 * An accept on a listening TCP socket that failed.
 */
public class TcpAcceptFailureArgs extends Dynamic
{
	private Object _state;
	private TcpSocket _socket;
	private Exception _exception;

	public TcpAcceptFailureArgs(Object state, TcpSocket socket, Exception exception)
	{
		_state = state;
		_socket = socket;
		_exception = exception;
	}

	public Object getState()
	{
		return _state;
	}

	public TcpSocket getSocket()
	{
		return _socket;
	}

	public Exception getException()
	{
		return _exception;
	}
}
