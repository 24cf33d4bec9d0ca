package fm;

/**
 * A datagram that a UDP socket sent.
 */
public class UdpSendSuccessArgs extends Dynamic
{
	/**
	 * Only the state; the number of bytes sent is not passed on.
	 */
	private Object _state;

	public UdpSendSuccessArgs(Object state)
	{
		_state = state;
	}

	public Object getState()
	{
		return _state;
	}
}
