package fm.icelink;

import fm.SingleAction;
import fm.TcpAcceptArgs;
import fm.TcpAcceptCompleteArgs;
import fm.TcpAcceptSuccessArgs;
import fm.TcpSocket;

/**
 * A TURN allocation with a TCP relay socket (RFC 6062). It accepts peer connections and hands
 * each to OnAccepted. Server refuses TCP relaying in its constructor, so none is made yet.
 */
public class TURNTcpAllocation extends TURNAllocation
{
	private TcpSocket _relaySocket;
	private VirtualTcpSocket _virtualRelaySocket;
	private SingleAction<TURNSocketAcceptedArgs> _onAccepted;

	public TURNTcpAllocation(byte[] transactionId, TcpSocket relaySocket, VirtualTcpSocket virtualRelaySocket, TransportAddress clientAddress, String username, String realm, int lifetime, SingleAction<TURNSocketAcceptedArgs> onAccepted, SingleAction<TransportAddress> onExpired) throws Exception
	{
		// The reservation passed is null, so getReservation is always null for a TCP allocation.
		super(transactionId, null, clientAddress, username, realm, lifetime, onExpired);
		_relaySocket = relaySocket;
		_virtualRelaySocket = virtualRelaySocket;
		_onAccepted = onAccepted;
	}

	@Override
	public String getLocalIPAddress()
	{
		// The real relay socket wins when both are set; otherwise the virtual one must not be
		// null.
		return _relaySocket != null ? _relaySocket.getLocalIPAddress() : _virtualRelaySocket.getLocalIPAddress();
	}

	@Override
	public int getLocalPort()
	{
		return _relaySocket != null ? _relaySocket.getLocalPort() : _virtualRelaySocket.getLocalPort();
	}

	/**
	 * Accepts peer connections on the relay socket until it is closed.
	 */
	public void startAccepting()
	{
		// One args object is reused. Its OnComplete accepts again, so each finished accept starts
		// the next, until the socket closes and accept does nothing.
		TcpAcceptArgs args = new TcpAcceptArgs(null);
		args.setOnSuccess((TcpAcceptSuccessArgs e) -> _onAccepted.invoke(new TURNSocketAcceptedArgs(this, e.getAcceptSocket(), TcpAcceptSuccessArgsExtensions.getVirtualAcceptSocket(e))));
		args.setOnComplete((TcpAcceptCompleteArgs e) -> accept(args));
		accept(args);
	}

	private void accept(TcpAcceptArgs args)
	{
		// Once the socket is closed, the accept loop ends here without error.
		if (_relaySocket != null && !_relaySocket.getIsClosed())
		{
			_relaySocket.acceptAsync(args);
		}
		else if (_virtualRelaySocket != null && !_virtualRelaySocket.getIsClosed())
		{
			_virtualRelaySocket.acceptAsync(args);
		}
	}

	@Override
	public void close() throws Exception
	{
		// The expiry timer is stopped before the relay socket is closed.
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
