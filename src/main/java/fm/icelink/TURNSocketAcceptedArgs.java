/*
 * Carries an accepted peer connection from a TCP allocation to its OnAccepted handler.
 */
package fm.icelink;

import fm.TcpSocket;

/**
 * A peer connection that a TCP allocation's relay socket accepted.
 */
public class TURNSocketAcceptedArgs
{
	private TURNTcpAllocation _allocation;
	/**
	 * The real and virtual accepted sockets both come from one accept result in
	 * TURNTcpAllocation.startAccepting, which passes them along unchanged.
	 */
	private TcpSocket _socket;
	private VirtualTcpSocket _virtualSocket;

	public TURNSocketAcceptedArgs(TURNTcpAllocation allocation, TcpSocket socket, VirtualTcpSocket virtualSocket)
	{
		_allocation = allocation;
		_socket = socket;
		_virtualSocket = virtualSocket;
	}

	public TURNTcpAllocation getAllocation()
	{
		return _allocation;
	}

	public TcpSocket getSocket()
	{
		return _socket;
	}

	public VirtualTcpSocket getVirtualSocket()
	{
		return _virtualSocket;
	}
}
