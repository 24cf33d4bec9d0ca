package fm;

/**
 * A datagram that a UDP socket received, and who sent it.
 */
public class UdpReceiveSuccessArgs extends Dynamic
{
	private Object _state;
	private UdpSocket _socket;
	/**
	 * A copy sized to the datagram, not the 65536-byte read buffer.
	 */
	private byte[] _buffer;
	private String _remoteIPAddress;
	private int _remotePort;
	/**
	 * The socket resets its count once reported, so each dropped datagram is counted in one
	 * success only.
	 */
	private int _discardedPacketCount;

	public UdpReceiveSuccessArgs(Object state, UdpSocket socket, byte[] buffer, String remoteIPAddress, int remotePort, int discardedPacketCount)
	{
		_discardedPacketCount = discardedPacketCount;
		_state = state;
		_socket = socket;
		_buffer = buffer;
		_remoteIPAddress = remoteIPAddress;
		_remotePort = remotePort;
	}

	public Object getState()
	{
		return _state;
	}

	public UdpSocket getSocket()
	{
		return _socket;
	}

	public byte[] getBuffer()
	{
		return _buffer;
	}

	public String getRemoteIPAddress()
	{
		return _remoteIPAddress;
	}

	public int getRemotePort()
	{
		return _remotePort;
	}

	/**
	 * The datagrams dropped since the previous receive because the socket's queue was full.
	 */
	public int getDiscardedPacketCount()
	{
		return _discardedPacketCount;
	}
}
