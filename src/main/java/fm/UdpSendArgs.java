package fm;

/**
 * One asynchronous send on a UDP socket: the datagram, where it goes, the state handed back and
 * the callbacks to raise.
 */
public class UdpSendArgs extends Dynamic
{
	/**
	 * Sent whole, as one datagram.
	 */
	private byte[] _buffer;
	private String _ipAddress;
	private int _port;
	private Object _state;
	private SingleAction<UdpSendSuccessArgs> _onSuccess;
	private SingleAction<UdpSendFailureArgs> _onFailure;

	/**
	 * State is handed back unchanged in the success or failure args.
	 */
	public UdpSendArgs(byte[] buffer, String ipAddress, int port, Object state)
	{
		_buffer = buffer;
		_ipAddress = ipAddress;
		_port = port;
		_state = state;
	}

	public byte[] getBuffer()
	{
		return _buffer;
	}

	public String getIPAddress()
	{
		return _ipAddress;
	}

	public int getPort()
	{
		return _port;
	}

	public Object getState()
	{
		return _state;
	}

	public SingleAction<UdpSendSuccessArgs> getOnSuccess()
	{
		return _onSuccess;
	}

	public void setOnSuccess(SingleAction<UdpSendSuccessArgs> value)
	{
		_onSuccess = value;
	}

	public SingleAction<UdpSendFailureArgs> getOnFailure()
	{
		return _onFailure;
	}

	public void setOnFailure(SingleAction<UdpSendFailureArgs> value)
	{
		_onFailure = value;
	}

	/**
	 * Raises OnSuccess, or OnFailure when ex is not null.
	 */
	public void raise(Exception ex)
	{
		// Without an exception only OnSuccess can run, with one only OnFailure; if that callback
		// is null, nothing is raised.
		if (ex == null && _onSuccess != null)
		{
			_onSuccess.invoke(new UdpSendSuccessArgs(_state));
		}
		else if (ex != null && _onFailure != null)
		{
			_onFailure.invoke(new UdpSendFailureArgs(_state, ex));
		}
	}
}
