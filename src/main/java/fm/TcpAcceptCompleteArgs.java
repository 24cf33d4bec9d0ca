package fm;

/**
 * An accept on a listening TCP socket that ended, raised after its success or failure.
 */
public class TcpAcceptCompleteArgs extends Dynamic
{
	private Object _state;
	/**
	 * The listening socket, not the accepted connection.
	 */
	private TcpSocket _socket;

	public TcpAcceptCompleteArgs(Object state, TcpSocket socket)
	{
		_state = state;
		_socket = socket;
	}

	public Object getState()
	{
		return _state;
	}

	public TcpSocket getSocket()
	{
		return _socket;
	}
}
