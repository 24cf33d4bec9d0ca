package fm.icelink;

import fm.EmptyAction;
import fm.EmptyFunction;
import fm.Log;
import fm.SingleAction;
import fm.StringExtensions;
import fm.TimeoutTimer;

import java.util.HashMap;

/**
 * A relayed candidate: an address allocated on a TURN server for a host candidate (RFC 5766). A
 * local one sends through the host candidate's socket to the server, wrapped in Send
 * indications; it creates the permission for each peer it sends to and refreshes the permissions
 * and the allocation before they expire. Requests to the server use the long-term credentials
 * of the allocation.
 */
class ICEUdpRelayedCandidate extends ICEUdpCandidate
{
	/**
	 * Permissions last 300 seconds (RFC 5766, section 8); they are renewed after 240.
	 */
	private static final long _permissionRefreshInterval = 240000;

	private TransportAddress _serverAddress;
	private int _lifetime;
	private String _username;
	private String _realm;
	private String _password;
	private String _nonce;
	/**
	 * Maps each peer IP to the time in milliseconds its permission was last requested. Permissions
	 * cover an address, not a port.
	 */
	private HashMap<String, Long> _permissions = new HashMap<String, Long>();
	private TimeoutTimer _refreshTimer;
	/**
	 * Volatile because timer and response callbacks read it without the lock.
	 */
	private volatile boolean _closed;

	/**
	 * Creates a local candidate from an allocation: its host candidate, the server-reflexive
	 * address the server saw, the server, the lifetime in seconds and the credentials.
	 */
	public ICEUdpRelayedCandidate(String ipAddress, int port, int componentId, String sdpMediaType, int mediaStreamIndex, ICEUdpHostCandidate hostCandidate, TransportAddress mappedAddress, TransportAddress serverAddress, int lifetime, String username, String realm, String password, String nonce)
	{
		super(ipAddress, port, componentId, sdpMediaType, mediaStreamIndex, hostCandidate);
		_serverAddress = serverAddress;
		_lifetime = lifetime;
		_username = username;
		_realm = realm;
		_password = password;
		_nonce = nonce;
		// mappedAddress and hostCandidate must not be null.
		setRelatedAddress(mappedAddress.getIPAddress(), mappedAddress.getPort());
		setFoundation(createFoundation(SDPCandidateType.getRelayed(), hostCandidate.getIPAddress(), serverAddress));
	}

	/**
	 * Creates a remote relayed candidate.
	 */
	public ICEUdpRelayedCandidate(String ipAddress, int port, int componentId, String sdpMediaType, int mediaStreamIndex)
	{
		super(ipAddress, port, componentId, sdpMediaType, mediaStreamIndex, null);
	}

	@Override
	String getSdpCandidateType()
	{
		return SDPCandidateType.getRelayed();
	}

	@Override
	int getTypePreference()
	{
		return 0;
	}

	/**
	 * The TURN server holding the allocation.
	 */
	public TransportAddress getServerAddress()
	{
		return _serverAddress;
	}

	ICEUdpHostCandidate getHostCandidate()
	{
		return (ICEUdpHostCandidate)getBaseCandidate();
	}

	@Override
	void sendRequest(ICESendRequestArgs sendRequestArgs) throws Exception
	{
		// The server drops traffic to or from a peer that has no permission, so the permission is
		// requested first.
		ensurePermission(sendRequestArgs.getAddress().getIPAddress());
		// The broker sends the request by way of the TURN server rather than straight to the peer.
		sendRequestArgs.setTurnRelay(_serverAddress);
		getHostCandidate().sendRequest(sendRequestArgs);
	}

	/**
	 * Returns the length of the data sent, not of the Send indication carrying it.
	 */
	@Override
	int sendData(byte[] data, TransportAddress address) throws Exception
	{
		ensurePermission(address.getIPAddress());
		int count = getMessageBroker().sendData(data, address, _serverAddress);
		return (count < 0) ? count : data.length;
	}

	/**
	 * Creates the permission for a peer address unless a fresh one exists. The request is not
	 * waited for: what is sent before it is installed is lost, and checks are retransmitted.
	 */
	private void ensurePermission(final String ipAddress) throws Exception
	{
		// A permission requested 240000 ms (4 minutes) ago or longer is requested again.
		long now = System.currentTimeMillis();
		synchronized (_permissions)
		{
			Long created = _permissions.get(ipAddress);
			if (created != null && now - created < _permissionRefreshInterval)
			{
				return;
			}
			// Recorded before the request goes out, so concurrent sends to the same peer request
			// it only once.
			_permissions.put(ipAddress, now);
		}
		final ICEUdpRelayedCandidate relayed = this;
		sendTurnRequest(() ->
		{
			STUNCreatePermissionRequest request = new STUNCreatePermissionRequest();
			// Port 0, because the permission is for the IP address alone.
			request.setXorPeerAddress(new STUNXorPeerAddressAttribute(ipAddress, 0, request.getTransactionId()));
			return request;
		}, response -> { }, () ->
		{
			// the next send asks again
			synchronized (relayed._permissions)
			{
				relayed._permissions.remove(ipAddress);
			}
			Log.debugFormat("Could not create TURN permission on {0} for {1}.", relayed._serverAddress.toString(), ipAddress);
		}, false);
	}

	/**
	 * Starts refreshing the allocation; the component calls this once the candidate is in use.
	 */
	void startRefresh()
	{
		// refresh a minute before the allocation expires, or halfway through a short lifetime
		int delay = Math.max(_lifetime - 60, _lifetime / 2) * 1000;
		// Lifetime 600 s gives max(540, 300) = 540 s; lifetime 100 s gives max(40, 50) = 50 s. A
		// lifetime of 0 gives no delay.
		final ICEUdpRelayedCandidate relayed = this;
		// Checked under the same lock close takes, so no timer starts after close has stopped the
		// last one.
		synchronized (this)
		{
			if (_closed)
			{
				return;
			}
			// Replaces the earlier timer. Each successful refresh calls startRefresh again to arm
			// the next one.
			_refreshTimer = ICEComponent.startTimer(delay, () -> relayed.refresh());
		}
	}

	private void refresh()
	{
		// A timer that fires during close does nothing.
		if (_closed)
		{
			return;
		}
		final ICEUdpRelayedCandidate relayed = this;
		try
		{
			sendTurnRequest(() ->
			{
				STUNRefreshRequest request = new STUNRefreshRequest();
				// Asks for the current lifetime. The server's answer, if it carries one, sets the
				// next delay.
				request.setLifetime(new STUNLifetimeAttribute(relayed._lifetime));
				return request;
			}, response ->
			{
				if (response.getLifetime() != null)
				{
					relayed._lifetime = response.getLifetime().getLifetime();
				}
				relayed.startRefresh();
			}, () -> relayed.refreshFailure(), false);
		}
		catch (Exception ex)
		{
			refreshFailure();
		}
	}

	private void refreshFailure()
	{
		Log.warnFormat("Could not refresh TURN allocation {0} on {1}.", toString(), _serverAddress.toString());
		ICEComponent component = getComponent();
		// After close, a failure is only logged.
		if (!_closed && component != null)
		{
			component.processRelayFailure(this);
		}
	}

	/**
	 * Sends a request to the server with the long-term credentials. A stale nonce or a new
	 * challenge (401) is answered once by sending a new request with the nonce and realm given.
	 */
	private void sendTurnRequest(final EmptyFunction<STUNMessage> createRequest, final SingleAction<STUNMessage> onSuccess, final EmptyAction onFailure, final boolean retried) throws Exception
	{
		// Built anew on each try, so a retry goes out as a new transaction with the latest nonce
		// and realm.
		STUNMessage request = createRequest.invoke();
		request.setUsername(new STUNUsernameAttribute(_username));
		if (!StringExtensions.isNullOrEmpty(_realm))
		{
			request.setRealm(new STUNRealmAttribute(_realm));
		}
		if (!StringExtensions.isNullOrEmpty(_nonce))
		{
			request.setNonce(new STUNNonceAttribute(_nonce));
		}
		// The key comes from username, realm and password, so a retry after a new realm gets a new
		// key.
		request.setMessageIntegrity(new STUNMessageIntegrityAttribute(STUN.createLongTermKey(_username, _realm, _password)));

		final ICEUdpRelayedCandidate relayed = this;
		ICESendRequestArgs args = new ICESendRequestArgs(request, _serverAddress);
		// At most 5 attempts before the request counts as failed.
		args.setMaxAttempts(5);
		args.setOnSuccess(e -> onSuccess.invoke(e.getResponse()));
		args.setOnFailure(e ->
		{
			Exception ex = e.getException();
			STUNNonceAttribute nonce = null;
			STUNRealmAttribute realm = null;
			if (ex instanceof STUNStaleNonceException)
			{
				nonce = ((STUNStaleNonceException)ex).getNonce();
				realm = ((STUNStaleNonceException)ex).getRealm();
			}
			else if (ex instanceof STUNUnauthorizedException)
			{
				nonce = ((STUNUnauthorizedException)ex).getNonce();
				realm = ((STUNUnauthorizedException)ex).getRealm();
			}
			// Only one retry is made. A second challenge, an error without a nonce, or a closed
			// candidate ends in failure.
			if (retried || nonce == null || relayed._closed)
			{
				onFailure.invoke();
				return;
			}
			// The new nonce and realm are kept for later requests as well, not only for this
			// retry.
			relayed._nonce = nonce.getValue();
			if (realm != null)
			{
				relayed._realm = realm.getValue();
			}
			try
			{
				relayed.sendTurnRequest(createRequest, onSuccess, onFailure, true);
			}
			catch (Exception ignored)
			{
				// A retry that cannot be sent fails like any other.
				onFailure.invoke();
			}
		});
		getMessageBroker().sendRequest(args);
	}

	/**
	 * Stops refreshing; the allocation expires on the server.
	 */
	@Override
	void close()
	{
		synchronized (this)
		{
			// Set under the lock startRefresh checks, so no new refresh timer follows.
			_closed = true;
			if (_refreshTimer != null)
			{
				_refreshTimer.stop();
			}
		}
	}
}
