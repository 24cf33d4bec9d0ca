package fm.icelink;

/**
 * An IP address on the in-process network that VirtualUdpSocket and VirtualTcpSocket use, so
 * servers and links can run with no real socket.
 */
public class VirtualAdapter
{
	/**
	 * Sockets keep their adapter, but they bind to whatever address bind is given.
	 */
	private String _ipAddress;

	public VirtualAdapter(String ipAddress)
	{
		_ipAddress = ipAddress;
	}

	public String getIPAddress()
	{
		return _ipAddress;
	}
}
