package fm;

import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A UDP socket over java.net. Once bound, a reader thread queues the datagrams that arrive;
 * receives take them in order. With a queue limit set, the oldest datagrams beyond it are dropped
 * and counted.
 */
public class UdpSocket
{
	/**
	 * Shared daemon pool: each bound socket keeps one thread in its read loop, and callbacks run
	 * on other threads.
	 */
	private static ExecutorService _threads = Executors.newCachedThreadPool(runnable ->
	{
		Thread thread = new Thread(runnable, "UdpSocket");
		thread.setDaemon(true);
		return thread;
	});

	private DatagramSocket _socket;
	private boolean _ipv6;
	private volatile boolean _isClosed;
	/**
	 * Any value of 0 or less, like this -1, keeps every datagram.
	 */
	private int _maxQueuedPackets = -1;
	private int _discardedPacketCount;
	/**
	 * Guarded by this object's lock, as are _pendingReceive, _discardedPacketCount and
	 * _maxQueuedPackets.
	 */
	private LinkedList<DatagramPacket> _received = new LinkedList<DatagramPacket>();
	private UdpReceiveArgs _pendingReceive;

	public UdpSocket(boolean ipv6) throws Exception
	{
		_ipv6 = ipv6;
		// A null address makes an unbound socket, so bind can pick the address and port.
		_socket = new DatagramSocket(null);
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
		return _socket.getLocalAddress().getHostAddress();
	}

	public int getLocalPort()
	{
		return _socket.getLocalPort();
	}

	/**
	 * The most datagrams kept waiting for a receive; 0 or less keeps all.
	 */
	public synchronized void setMaxQueuedPackets(int value)
	{
		_maxQueuedPackets = value;
	}

	/**
	 * Binds to the address and port (0 for any port) and starts reading. A port that is taken
	 * sets addressInUse instead of throwing.
	 */
	public void bind(String ipAddress, int port, BooleanHolder addressInUse) throws Exception
	{
		try
		{
			_socket.bind(new InetSocketAddress(InetAddress.getByName(ipAddress), port));
			addressInUse.setValue(false);
		}
		catch (BindException ex)
		{
			addressInUse.setValue(true);
			// No reader thread is started when the bind failed.
			return;
		}
		_threads.execute(this::read);
	}

	private void read()
	{
		while (!_isClosed)
		{
			// A new buffer each time, because queued packets keep theirs; 65536 holds any UDP
			// payload.
			DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
			try
			{
				_socket.receive(packet);
			}
			catch (Exception ex)
			{
				// Any receive error, including the one close causes, closes the socket and fails a
				// waiting receive.
				close();
				return;
			}
			synchronized (this)
			{
				_received.add(packet);
				// e.g. with a limit of 2, a third queued datagram drops the oldest and the count
				// becomes 1.
				if (_maxQueuedPackets > 0 && _received.size() > _maxQueuedPackets)
				{
					_received.poll();
					_discardedPacketCount++;
				}
			}
			// Called outside the lock; dispatch takes it again.
			dispatch();
		}
	}

	/**
	 * Sends the datagram at once; returns the bytes sent.
	 */
	public int send(byte[] buffer, String ipAddress, int port) throws Exception
	{
		// Blocks until the datagram is handed to the socket.
		_socket.send(new DatagramPacket(buffer, buffer.length, InetAddress.getByName(ipAddress), port));
		return buffer.length;
	}

	/**
	 * Sends the args' datagram, then raises their OnSuccess, or OnFailure if it could not be sent,
	 * before returning.
	 */
	public void sendAsync(UdpSendArgs args)
	{
		Exception error = null;
		try
		{
			send(args.getBuffer(), args.getIPAddress(), args.getPort());
		}
		catch (Exception ex)
		{
			error = ex;
		}
		// Raised on the calling thread, after the send returned or threw.
		args.raise(error);
	}

	/**
	 * Starts one receive. It always completes later, on another thread, through the args'
	 * OnSuccess or OnFailure (when the socket closes first) and then OnComplete; so it returns
	 * false and leaves the holders null.
	 */
	public boolean receiveAsync(UdpReceiveArgs args, Holder<UdpReceiveSuccessArgs> successArgs, Holder<UdpReceiveFailureArgs> failureArgs, Holder<UdpReceiveCompleteArgs> completeArgs)
	{
		successArgs.setValue(null);
		failureArgs.setValue(null);
		completeArgs.setValue(null);
		// Only one receive waits at a time; a call made while another waits takes its place.
		synchronized (this)
		{
			_pendingReceive = args;
		}
		// Checked after storing the receive, so a concurrent close fails it either here or in
		// close.
		if (_isClosed)
		{
			failPendingReceive();
		}
		else
		{
			dispatch();
		}
		return false;
	}

	private void dispatch()
	{
		UdpReceiveArgs args;
		DatagramPacket packet;
		int discardedPacketCount;
		synchronized (this)
		{
			// Both the reader and receiveAsync call this; pairing under the lock gives each
			// datagram to one receive only.
			if (_pendingReceive == null || _received.isEmpty())
			{
				return;
			}
			args = _pendingReceive;
			_pendingReceive = null;
			// Oldest datagram first.
			packet = _received.poll();
			discardedPacketCount = _discardedPacketCount;
			_discardedPacketCount = 0;
		}
		_threads.execute(() ->
		{
			if (args.getOnSuccess() != null)
			{
				byte[] buffer = Arrays.copyOf(packet.getData(), packet.getLength());
				args.getOnSuccess().invoke(new UdpReceiveSuccessArgs(args.getState(), this, buffer, packet.getAddress().getHostAddress(), packet.getPort(), discardedPacketCount));
			}
			// OnComplete runs after OnSuccess, on the same pool thread.
			complete(args);
		});
	}

	private void failPendingReceive()
	{
		UdpReceiveArgs args;
		synchronized (this)
		{
			args = _pendingReceive;
			// Taken and cleared under the lock, so a receive fails at most once.
			_pendingReceive = null;
		}
		if (args != null)
		{
			_threads.execute(() ->
			{
				if (args.getOnFailure() != null)
				{
					args.getOnFailure().invoke(new UdpReceiveFailureArgs(args.getState(), this, new Exception("Socket is closed.")));
				}
				complete(args);
			});
		}
	}

	private void complete(UdpReceiveArgs args)
	{
		if (args.getOnComplete() != null)
		{
			args.getOnComplete().invoke(new UdpReceiveCompleteArgs(args.getState(), this));
		}
	}

	public void close()
	{
		synchronized (this)
		{
			_isClosed = true;
			// Queued datagrams are dropped, not delivered.
			_received.clear();
		}
		// Outside the lock; closing unblocks the reader's receive, which then throws and calls
		// close again.
		_socket.close();
		failPendingReceive();
	}
}
