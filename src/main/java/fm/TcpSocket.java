package fm;

import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * A TCP socket over java.net: a listening socket that accepts, or an accepted connection.
 */
public class TcpSocket
{
	/**
	 * The constructors set exactly one of these: _listener for a listening socket, _connection
	 * otherwise.
	 */
	private ServerSocket _listener;
	private Socket _connection;
	private boolean _ipv6;
	/**
	 * Volatile so that a close on one thread is seen by getIsClosed on others.
	 */
	private volatile boolean _isClosed;

	/**
	 * Creates a socket; a listening one can be bound and accept connections.
	 */
	public TcpSocket(boolean listening, boolean ipv6, boolean noDelay) throws Exception
	{
		_ipv6 = ipv6;
		if (listening)
		{
			_listener = new ServerSocket();
		}
		else
		{
			_connection = new Socket();
			// No-delay only applies to connections; a listening socket ignores it.
			_connection.setTcpNoDelay(noDelay);
		}
	}

	private TcpSocket(Socket connection)
	{
		_connection = connection;
		// The family of an accepted connection follows its local address.
		_ipv6 = connection.getLocalAddress() instanceof java.net.Inet6Address;
	}

	public boolean getIPv6()
	{
		return _ipv6;
	}

	public boolean getIsClosed()
	{
		return _isClosed;
	}

	public String getLocalIPAddress()
	{
		return (_listener != null ? _listener.getInetAddress() : _connection.getLocalAddress()).getHostAddress();
	}

	public int getLocalPort()
	{
		return _listener != null ? _listener.getLocalPort() : _connection.getLocalPort();
	}

	/**
	 * Binds to the address and port. A port that is taken sets addressInUse instead of throwing.
	 */
	public void bind(String ipAddress, int port, BooleanHolder addressInUse) throws Exception
	{
		// The name is resolved before the try, so an unknown host throws instead of setting
		// addressInUse.
		InetSocketAddress address = new InetSocketAddress(InetAddress.getByName(ipAddress), port);
		try
		{
			if (_listener != null)
			{
				_listener.bind(address);
			}
			else
			{
				_connection.bind(address);
			}
			addressInUse.setValue(false);
		}
		catch (BindException ex)
		{
			addressInUse.setValue(true);
		}
	}

	/**
	 * Accepts one connection on another thread, raising the args' OnSuccess or OnFailure and then
	 * OnComplete.
	 */
	public void acceptAsync(TcpAcceptArgs args)
	{
		Thread thread = new Thread(() ->
		{
			try
			{
				// Blocks until a connection arrives; closing the listener makes accept throw,
				// which raises OnFailure.
				TcpSocket accepted = new TcpSocket(_listener.accept());
				if (args.getOnSuccess() != null)
				{
					args.getOnSuccess().invoke(new TcpAcceptSuccessArgs(args.getState(), this, accepted));
				}
			}
			catch (Exception ex)
			{
				if (args.getOnFailure() != null)
				{
					args.getOnFailure().invoke(new TcpAcceptFailureArgs(args.getState(), this, ex));
				}
			}
			// Runs after either path, on the same thread.
			if (args.getOnComplete() != null)
			{
				args.getOnComplete().invoke(new TcpAcceptCompleteArgs(args.getState(), this));
			}
		}, "TcpSocket");
		// A daemon thread, so a waiting accept does not keep the JVM alive.
		thread.setDaemon(true);
		thread.start();
	}

	public void close()
	{
		// Marked closed before closing; close errors are swallowed, so close never throws.
		_isClosed = true;
		try
		{
			if (_listener != null)
			{
				_listener.close();
			}
			else
			{
				_connection.close();
			}
		}
		catch (Exception ex)
		{
		}
	}
}
