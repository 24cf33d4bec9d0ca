/*
 * Runs a TURN allocation whose relay is either a real UdpSocket or a VirtualUdpSocket, each relay
 * operation using the real one when it is non-null and the virtual one otherwise. startReceiving
 * loops receives on one args object: each success passes the peer's address and bytes to onData,
 * and each completion starts the next receive until the relay socket is closed. sendData and close
 * act on that same relay socket, while the server sockets are only held for callers.
 */
package fm.icelink;

import fm.Action3;
import fm.Holder;
import fm.SingleAction;
import fm.UdpReceiveArgs;
import fm.UdpReceiveCompleteArgs;
import fm.UdpReceiveFailureArgs;
import fm.UdpReceiveSuccessArgs;
import fm.UdpSocket;

/**
 * A TURN allocation with a UDP relay socket. What peers send to the relay goes to OnData; the
 * server's own socket, on which the client talks to the server, answers the client.
 */
public class TURNUdpAllocation extends TURNAllocation
{
	private UdpSocket _serverSocket;
	private VirtualUdpSocket _virtualServerSocket;
	private UdpSocket _relaySocket;
	private VirtualUdpSocket _virtualRelaySocket;
	private Action3<TURNUdpAllocation, TransportAddress, byte[]> _onData;

	public TURNUdpAllocation(UdpSocket serverSocket, VirtualUdpSocket virtualServerSocket, byte[] transactionId, byte[] reservation, UdpSocket relaySocket, VirtualUdpSocket virtualRelaySocket, TransportAddress clientAddress, String username, String realm, int lifetime, Action3<TURNUdpAllocation, TransportAddress, byte[]> onData, SingleAction<TransportAddress> onExpired) throws Exception
	{
		super(transactionId, reservation, clientAddress, username, realm, lifetime, onExpired);
		_serverSocket = serverSocket;
		_virtualServerSocket = virtualServerSocket;
		_relaySocket = relaySocket;
		_virtualRelaySocket = virtualRelaySocket;
		_onData = onData;
	}

	public UdpSocket getServerSocket()
	{
		return _serverSocket;
	}

	public VirtualUdpSocket getVirtualServerSocket()
	{
		return _virtualServerSocket;
	}

	@Override
	public String getLocalIPAddress()
	{
		// At least one relay socket must be non-null, since a null real socket falls through to
		// the virtual one.
		return _relaySocket != null ? _relaySocket.getLocalIPAddress() : _virtualRelaySocket.getLocalIPAddress();
	}

	@Override
	public int getLocalPort()
	{
		return _relaySocket != null ? _relaySocket.getLocalPort() : _virtualRelaySocket.getLocalPort();
	}

	/**
	 * Receives on the relay socket until it is closed.
	 */
	public void startReceiving()
	{
		// One args object, with null state, is reused for every receive of the loop.
		UdpReceiveArgs args = new UdpReceiveArgs(null);
		args.setOnSuccess((UdpReceiveSuccessArgs e) -> _onData.invoke(this, new TransportAddress(e.getRemoteIPAddress(), e.getRemotePort()), e.getBuffer()));
		// OnComplete follows success or failure alike, so re-arming here keeps the loop going;
		// receive does nothing once the socket is closed, which ends it.
		args.setOnComplete((UdpReceiveCompleteArgs e) -> receive(args));
		receive(args);
	}

	private void receive(UdpReceiveArgs args)
	{
		// The real socket is chosen first, and the virtual one only when the real socket is null
		// or closed.
		if (_relaySocket != null && !_relaySocket.getIsClosed())
		{
			_relaySocket.receiveAsync(args, new Holder<UdpReceiveSuccessArgs>(null), new Holder<UdpReceiveFailureArgs>(null), new Holder<UdpReceiveCompleteArgs>(null));
		}
		else if (_virtualRelaySocket != null && !_virtualRelaySocket.getIsClosed())
		{
			_virtualRelaySocket.receiveAsync(args);
		}
	}

	/**
	 * Sends data from the relay socket to a peer; a failure is handed back in exception.
	 */
	public boolean sendData(byte[] data, TransportAddress address, Holder<Exception> exception)
	{
		try
		{
			if (_relaySocket != null)
			{
				_relaySocket.send(data, address.getIPAddress(), address.getPort());
			}
			else
			{
				_virtualRelaySocket.send(data, address.getIPAddress(), address.getPort());
			}
			// Clears any earlier value so that a reused holder reports no error on success.
			exception.setValue(null);
			return true;
		}
		catch (Exception ex)
		{
			exception.setValue(ex);
			return false;
		}
	}

	@Override
	public void close() throws Exception
	{
		// Closing the relay socket afterwards also stops the receive loop.
		super.close();
		if (_relaySocket != null)
		{
			_relaySocket.close();
		}
		else
		{
			_virtualRelaySocket.close();
		}
	}
}
