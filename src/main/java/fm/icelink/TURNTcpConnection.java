package fm.icelink;

import fm.TcpSocket;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A client's TCP connection to the server (RFC 6062), registered with the server under its
 * connection id. Server refuses TCP relaying in its constructor, so none is made yet.
 */
public class TURNTcpConnection
{
	private static AtomicLong _nextConnectionId = new AtomicLong();

	private Server _server;
	private TcpSocket _socket;
	private VirtualTcpSocket _virtualSocket;
	private long _connectionId;

	public TURNTcpConnection(Server server, TcpSocket socket, VirtualTcpSocket virtualSocket)
	{
		_server = server;
		_socket = socket;
		_virtualSocket = virtualSocket;
		// Ids start at 1 and are unique within the process across all servers.
		_connectionId = _nextConnectionId.incrementAndGet();
		// The connection is registered before the constructor returns, so the server can find it
		// by id at once.
		server.addTcpConnection(this);
	}

	public long getConnectionId()
	{
		return _connectionId;
	}

	/**
	 * Closes the connection and takes it off the server.
	 */
	public void close()
	{
		// The connection is taken off the server before its socket is closed.
		_server.removeTcpConnection(_connectionId);
		if (_socket != null)
		{
			_socket.close();
		}
		else
		{
			_virtualSocket.close();
		}
	}
}
