package fm;

/**
 * A receive on a UDP socket that ended, raised after its success or failure.
 */
public class UdpReceiveCompleteArgs extends Dynamic
{
	private Object _state;
	private UdpSocket _socket;

	/**
	 * Raised on a UdpSocket pool thread after OnSuccess or OnFailure.
	 */
	public UdpReceiveCompleteArgs(Object state, UdpSocket socket)
	{
		_state = state;
		_socket = socket;
	}

	public Object getState()
	{
		return _state;
	}

	public UdpSocket getSocket()
	{
		return _socket;
	}
}
