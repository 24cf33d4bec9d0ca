package fm.icelink;

import fm.UdpReceiveArgs;
import fm.UdpReceiveCompleteArgs;
import fm.UdpReceiveFailureArgs;
import fm.UdpReceiveSuccessArgs;
import fm.UdpSendArgs;

import java.util.AbstractMap.SimpleEntry;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A UDP socket on the in-process network of VirtualAdapter: a datagram sent to the address and
 * port another virtual socket is bound to is queued for it, and its receives take the queue in
 * order, each completing on another thread. A datagram to an address nobody is bound to is lost.
 */
public class VirtualUdpSocket
{
	/**
	 * Every bound virtual UDP socket in the process, keyed by TransportAddress text. Locking this
	 * map also guards _nextPort.
	 */
	private static final HashMap<String, VirtualUdpSocket> _sockets = new HashMap<String, VirtualUdpSocket>();
	/**
	 * Port-0 binds take ports from 49152 to 65535, the dynamic range.
	 */
	private static int _nextPort = 49152;
	/**
	 * Daemon threads, so pending deliveries never keep the JVM from exiting.
	 */
	private static ExecutorService _dispatcher = Executors.newCachedThreadPool(runnable ->
	{
		Thread thread = new Thread(runnable, "VirtualUdpSocket");
		thread.setDaemon(true);
		return thread;
	});

	private VirtualAdapter _adapter;
	private String _localIPAddress;
	private int _localPort;
	private volatile boolean _isClosed;
	private LinkedList<SimpleEntry<TransportAddress, byte[]>> _received = new LinkedList<SimpleEntry<TransportAddress, byte[]>>();
	private UdpReceiveArgs _pendingReceive;

	public VirtualUdpSocket(VirtualAdapter adapter)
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

	/**
	 * Binds to the address and port; port 0 takes a free one. A taken address throws.
	 */
	public void bind(String ipAddress, int port) throws Exception
	{
		synchronized (_sockets)
		{
			// Skips ports already bound on this address. _nextPort is not moved past the port it
			// hands out, so the next port-0 bind starts its search at the port just taken.
			while (port == 0 && _sockets.containsKey(new TransportAddress(ipAddress, _nextPort).toString()))
			{
				// After 65535 the search wraps back to 49152.
				_nextPort = _nextPort == 65535 ? 49152 : _nextPort + 1;
			}
			if (port == 0)
			{
				port = _nextPort;
			}
			String key = new TransportAddress(ipAddress, port).toString();
			// Only a port given by the caller can fail here, because a port-0 search lands on a
			// free one.
			if (_sockets.containsKey(key))
			{
				throw new Exception("Virtual address " + key + " is in use.");
			}
			_sockets.put(key, this);
			_localIPAddress = ipAddress;
			_localPort = port;
		}
	}

	/**
	 * Queues the datagram for the socket bound to the address; returns the bytes sent.
	 */
	public int send(byte[] buffer, String ipAddress, int port)
	{
		VirtualUdpSocket target;
		synchronized (_sockets)
		{
			// The lookup ignores adapters, so any bound virtual socket can be reached from any
			// other.
			target = _sockets.get(new TransportAddress(ipAddress, port).toString());
		}
		// A closed sender or an unbound target drops the datagram, yet its length is still
		// returned, as with UDP.
		if (target != null && !_isClosed)
		{
			synchronized (target)
			{
				// The buffer is cloned so the sender may reuse it. The source recorded is this
				// socket's bound address and port.
				target._received.add(new SimpleEntry<TransportAddress, byte[]>(new TransportAddress(_localIPAddress, _localPort), buffer.clone()));
			}
			// Called outside the target's lock, because dispatch takes that lock itself.
			target.dispatch();
		}
		return buffer.length;
	}

	/**
	 * Sends the args' datagram, then raises their OnSuccess, or OnFailure if the socket is
	 * closed, before returning.
	 */
	public void sendAsync(UdpSendArgs args)
	{
		if (_isClosed)
		{
			args.raise(new Exception("Socket is closed."));
			return;
		}
		send(args.getBuffer(), args.getIPAddress(), args.getPort());
		// Raised with null even when the datagram found no target.
		args.raise(null);
	}

	/**
	 * Starts one receive; it completes on another thread through the args' OnSuccess, or
	 * OnFailure when the socket closes first, and then OnComplete.
	 */
	public void receiveAsync(UdpReceiveArgs args)
	{
		// Only one receive is pending at a time, and this one replaces any earlier one.
		synchronized (this)
		{
			_pendingReceive = args;
		}
		// A datagram that is already queued is delivered at once.
		dispatch();
	}

	private void dispatch()
	{
		UdpReceiveArgs args;
		SimpleEntry<TransportAddress, byte[]> datagram;
		synchronized (this)
		{
			// Delivery needs both a waiting receive and a queued datagram, so whichever of the two
			// arrives second triggers it.
			if (_pendingReceive == null || _received.isEmpty())
			{
				return;
			}
			args = _pendingReceive;
			// Clearing the pending receive makes each receive deliver at most one datagram. The
			// caller must start another one, as TURNUdpAllocation does from OnComplete.
			_pendingReceive = null;
			datagram = _received.poll();
		}
		// Callbacks run on the dispatcher, never on the caller's thread, so a send never runs the
		// receiver's handlers itself.
		_dispatcher.execute(() ->
		{
			if (args.getOnSuccess() != null)
			{
				UdpReceiveSuccessArgs successArgs = new UdpReceiveSuccessArgs(args.getState(), null, datagram.getValue(), datagram.getKey().getIPAddress(), datagram.getKey().getPort(), 0);
				VirtualUdpSocketExtensions.setVirtualSocket(successArgs, this);
				args.getOnSuccess().invoke(successArgs);
			}
			// OnComplete follows OnSuccess within the same dispatcher task.
			complete(args);
		});
	}

	private void complete(UdpReceiveArgs args)
	{
		if (args.getOnComplete() != null)
		{
			UdpReceiveCompleteArgs completeArgs = new UdpReceiveCompleteArgs(args.getState(), null);
			VirtualUdpSocketExtensions.setVirtualSocket(completeArgs, this);
			args.getOnComplete().invoke(completeArgs);
		}
	}

	public void close()
	{
		synchronized (_sockets)
		{
			// Removes the entry only if this socket still owns it. An unbound socket has no entry.
			if (_localIPAddress != null && _sockets.get(new TransportAddress(_localIPAddress, _localPort).toString()) == this)
			{
				_sockets.remove(new TransportAddress(_localIPAddress, _localPort).toString());
			}
		}
		UdpReceiveArgs args;
		synchronized (this)
		{
			_isClosed = true;
			args = _pendingReceive;
			_pendingReceive = null;
			// Datagrams still queued are dropped.
			_received.clear();
		}
		if (args != null)
		{
			// The pending receive fails and then completes on the dispatcher, outside the socket's
			// lock.
			_dispatcher.execute(() ->
			{
				if (args.getOnFailure() != null)
				{
					args.getOnFailure().invoke(new UdpReceiveFailureArgs(args.getState(), null, new Exception("Socket is closed.")));
				}
				complete(args);
			});
		}
	}
}
