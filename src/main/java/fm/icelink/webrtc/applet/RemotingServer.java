package fm.icelink.webrtc.applet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A TCP server on the loopback address through which page-side video containers receive the
 * frames the applet renders. A container connects and sends its route id as one UTF-8 line; from
 * then on it is sent every frame message of that route (see RemotingVideoRenderProvider) until it
 * disconnects.
 */
public class RemotingServer
{
	private ServerSocket _socket;
	private final ConcurrentHashMap<String, List<Socket>> _routes = new ConcurrentHashMap<String, List<Socket>>();

	/**
	 * Listens on a free port of 127.0.0.1 and accepts clients on a thread of its own; throws
	 * UncheckedIOException when no port can be had.
	 */
	public void open()
	{
		try
		{
			// Port 0 lets the system choose a free port, and the backlog is 50. Binding to
			// loopback keeps connections to this machine.
			_socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		}
		catch (IOException ex)
		{
			throw new UncheckedIOException(ex);
		}
		// Kept in a local so the accept loop holds on to this socket even if open runs again and
		// replaces the field.
		ServerSocket socket = _socket;
		startThread(() ->
		{
			try
			{
				while (true)
				{
					// accept throws once close closes the server socket, which ends this loop and
					// its thread.
					Socket client = socket.accept();
					startThread(() -> serve(client));
				}
			}
			catch (IOException ex)
			{
				// the server socket is closed
			}
		});
	}

	/**
	 * Stops accepting clients and disconnects the connected ones, so their threads end.
	 */
	public void close()
	{
		try
		{
			if (_socket != null)
			{
				_socket.close();
			}
		}
		catch (IOException ex)
		{
		}
		for (List<Socket> clients : _routes.values())
		{
			for (Socket client : clients)
			{
				try
				{
					client.close();
				}
				catch (IOException ex)
				{
				}
			}
		}
	}

	private static void startThread(Runnable run)
	{
		Thread thread = new Thread(run, "RemotingServer");
		// Daemon threads, so connected clients never keep the JVM running.
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * The port the server listens on, -1 before it is opened.
	 */
	public int getLocalPort()
	{
		return _socket == null ? -1 : _socket.getLocalPort();
	}

	/**
	 * Reads the client's route id, then keeps the client on that route until it disconnects.
	 */
	private void serve(Socket client)
	{
		String routeId = null;
		// The client socket is closed however serving ends.
		try (client)
		{
			BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
			routeId = reader.readLine();
			if (routeId == null)
			{
				return;
			}
			// computeIfAbsent is atomic, so clients of one route share one list. The copy-on-write
			// list lets send iterate while clients join and leave.
			_routes.computeIfAbsent(routeId, id -> new CopyOnWriteArrayList<Socket>()).add(client);
			// Anything the client sends after its route line is discarded. The read blocks until
			// the client disconnects or close closes the socket.
			while (reader.read() != -1)
			{
			}
		}
		catch (IOException ex)
		{
			// the client went away
		}
		finally
		{
			if (routeId != null)
			{
				// A route's list is created before the client is added and is never removed from
				// the map, so get finds it.
				_routes.get(routeId).remove(client);
			}
		}
	}

	/**
	 * Writes a message to every client of a route; a client that cannot take it is dropped.
	 */
	void send(String routeId, byte[] message)
	{
		List<Socket> clients = _routes.get(routeId);
		if (clients == null)
		{
			return;
		}
		for (Socket client : clients)
		{
			try
			{
				// Locks on the client so concurrent renders of one route never interleave their
				// messages.
				synchronized (client)
				{
					client.getOutputStream().write(message);
				}
			}
			catch (IOException ex)
			{
				// Safe inside the loop because the copy-on-write iterator walks a snapshot.
				clients.remove(client);
				try
				{
					client.close();
				}
				catch (IOException closeException)
				{
				}
			}
		}
	}
}
