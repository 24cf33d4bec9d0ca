package fm.icelink;

import fm.TcpAcceptArgs;
import fm.TcpAcceptCompleteArgs;
import fm.TcpAcceptFailureArgs;

import java.util.HashMap;

/**
 * A listening TCP socket on the in-process network of VirtualAdapter: it binds an address and
 * port and takes accepts. No virtual connection is ever made to it (Server refuses TCP
 * relaying), so a pending accept ends only when the socket closes.
 */
public class VirtualTcpSocket
{
	/**
	 * Bound sockets across the process, keyed by TransportAddress text. Every access locks the map
	 * itself.
	 */
	private static final HashMap<String, VirtualTcpSocket> _sockets = new HashMap<String, VirtualTcpSocket>();

	private VirtualAdapter _adapter;
	private String _localIPAddress;
	private int _localPort;
	private volatile boolean _isClosed;
	private TcpAcceptArgs _pendingAccept;

	public VirtualTcpSocket(VirtualAdapter adapter)
	{
		_adapter = adapter;
	}

	public boolean getIsClosed()
	{
		return _isClosed;
	}

	public String getLocalIPAddress()
	{
		return _localIPAddress;
	}

	public int getLocalPort()
	{
		return _localPort;
	}

	public void bind(String ipAddress, int port) throws Exception
	{
		String key = new TransportAddress(ipAddress, port).toString();
		synchronized (_sockets)
		{
			// A second bind to the same address and port throws rather than replacing the first
			// owner.
			if (_sockets.containsKey(key))
			{
				throw new Exception("Virtual address " + key + " is in use.");
			}
			_sockets.put(key, this);
		}
		_localIPAddress = ipAddress;
		_localPort = port;
	}

	public synchronized void acceptAsync(TcpAcceptArgs args)
	{
		// Only the latest accept is kept, and close fails and completes that one alone.
		_pendingAccept = args;
	}

	/**
	 * Closes the socket; a pending accept fails and completes.
	 */
	public void close()
	{
		synchronized (_sockets)
		{
			// The two-argument remove drops the entry only if this socket still owns it.
			_sockets.remove(new TransportAddress(_localIPAddress, _localPort).toString(), this);
		}
		TcpAcceptArgs args;
		// The args are taken under the lock but raised outside it, so no callback runs while the
		// socket's lock is held.
		synchronized (this)
		{
			_isClosed = true;
			args = _pendingAccept;
			_pendingAccept = null;
		}
		if (args != null)
		{
			if (args.getOnFailure() != null)
			{
				args.getOnFailure().invoke(new TcpAcceptFailureArgs(args.getState(), null, new Exception("Socket is closed.")));
			}
			if (args.getOnComplete() != null)
			{
				TcpAcceptCompleteArgs completeArgs = new TcpAcceptCompleteArgs(args.getState(), null);
				// Lets the handler find this socket through
				// TcpOutputArgsExtensions.getVirtualSocket.
				completeArgs.setDynamicValue(TcpOutputArgsExtensions.VirtualSocketKey, this);
				args.getOnComplete().invoke(completeArgs);
			}
		}
	}
}
