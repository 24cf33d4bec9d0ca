/*
 * Built by TcpSocket.acceptAsync once accept returns: socket is the listener, acceptSocket the new
 * connection wrapped in its own TcpSocket; OnComplete follows on the same thread.
 */
package fm;

/**
 * A connection that a listening TCP socket accepted.
 */
public class TcpAcceptSuccessArgs extends Dynamic
{
	private Object _state;
	private TcpSocket _socket;
	private TcpSocket _acceptSocket;

	public TcpAcceptSuccessArgs(Object state, TcpSocket socket, TcpSocket acceptSocket)
	{
		_state = state;
		_socket = socket;
		_acceptSocket = acceptSocket;
	}

	public Object getState()
	{
		return _state;
	}

	public TcpSocket getSocket()
	{
		return _socket;
	}

	public TcpSocket getAcceptSocket()
	{
		return _acceptSocket;
	}
}
