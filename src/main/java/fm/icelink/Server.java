/*
 * Runs a STUN binding and TURN relay server over real UDP sockets or over sockets on a virtual
 * adapter. start binds the listening sockets and starts a receive loop on each. processBuffer
 * sorts every datagram by its first byte into either a STUN message, which process dispatches and
 * answers, or ChannelData, which is forwarded to a peer. Each relay request checks the nonce,
 * authenticates through the relay callback, and then reads or changes the allocation map, which is
 * keyed by the client's address. Allocations own relay sockets taken round-robin from the relay
 * port range, plus optional next-port reservations held for 30 seconds, and the allocation map,
 * the reservation maps and the TCP connection map each have their own lock. stop closes the
 * listeners, the reservations and the allocations, and a timer chain replaces the nonce every
 * hour.
 */
package fm.icelink;

import fm.Action3;
import fm.ArrayExtensions;
import fm.ArrayListExtensions;
import fm.Binary;
import fm.BitAssistant;
import fm.BooleanHolder;
import fm.Convert;
import fm.Delegate;
import fm.Dynamic;
import fm.Global;
import fm.Guid;
import fm.HashMapExtensions;
import fm.Holder;
import fm.IntegerExtensions;
import fm.LockedRandomizer;
import fm.Log;
import fm.LongExtensions;
import fm.MathAssistant;
import fm.SingleAction;
import fm.SingleFunction;
import fm.TcpAcceptArgs;
import fm.TcpAcceptCompleteArgs;
import fm.TcpAcceptFailureArgs;
import fm.TcpAcceptSuccessArgs;
import fm.TcpSocket;
import fm.TimeoutTimer;
import fm.UdpReceiveArgs;
import fm.UdpReceiveCompleteArgs;
import fm.UdpReceiveFailureArgs;
import fm.UdpReceiveSuccessArgs;
import fm.UdpSocket;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * STUN and TURN server.
 */
public class Server extends Dynamic
{

	/**
	 * Adds a handler to the chain that raiseAfterEvent invokes after an operation completes. It
	 * returns the same handler so the caller can keep it and later pass it to
	 * removeRequestProcessed.
	 */
	public SingleAction<ServerEventArgs> addRequestProcessed(SingleAction<ServerEventArgs> value)
	{
		_requestProcessed = Delegate.combine(_requestProcessed, value);
		return value;
	}

	/**
	 * Adds a handler that raiseBeforeEvent invokes before each operation. A handler can cancel the
	 * operation through the event args, and the request then gets an error response built from the
	 * cancellation error.
	 */
	public SingleAction<ServerEventArgs> addRequestReceived(SingleAction<ServerEventArgs> value)
	{
		_requestReceived = Delegate.combine(_requestReceived, value);
		return value;
	}

	/**
	 * Registers the connection under the decimal string of its connection id, the same key that
	 * tryGetTcpConnection and removeTcpConnection use.
	 */
	void addTcpConnection(TURNTcpConnection connection)
	{
		synchronized (_tcpConnectionsLock)
		{
			HashMapExtensions.add(_tcpConnections, LongExtensions.toString(connection.getConnectionId()), connection);
		}
	}

	/**
	 * Repeats tryAllocateTcpSocket until a real or virtual socket is bound. Each try takes the
	 * next port from the shared TCP port counter.
	 */
	private void allocateTcpSocket(TransportAddress localAddress, TransportAddress remoteAddress, Holder<TcpSocket> socket, Holder<VirtualTcpSocket> virtualSocket) throws Exception
	{
		while (true)
		{
			boolean allocated = tryAllocateTcpSocket(localAddress, remoteAddress, socket, virtualSocket);
			if (allocated)
			{
				break;
			}
		}
	}

	/**
	 * Loops until tryAllocateUdpSocket succeeds. A failed EVEN-PORT reservation also counts as a
	 * failure, so the loop moves past that port pair and tries the next one. Once as many tries
	 * as the relay range has ports have failed, it throws, and the client gets an error response.
	 */
	private void allocateUdpSocket(TransportAddress localAddress, STUNEvenPortAttribute evenPort, TransportAddress remoteAddress, Holder<UdpSocket> socket, Holder<VirtualUdpSocket> virtualSocket, Holder<byte[]> reservation) throws Exception
	{
		// Example: with the default range of 49152 to 65535 this allows 16384 tries, one for each
		// port in the range.
		for (int tries = getRelayPortMax() - getRelayPortMin() + 1; tries > 0; tries--)
		{
			boolean allocated = tryAllocateUdpSocket(localAddress, evenPort, remoteAddress, socket, virtualSocket, reservation);
			if (allocated)
			{
				return;
			}
		}
		throw new Exception("No relay port is free.");
	}

	/**
	 * Turns tryAuthenticate into an exception-based check: any failure becomes
	 * STUNUnauthorizedException, which createExceptionResponse turns into a 401 carrying the nonce
	 * and realm. No warning is logged when credentials were simply absent, because a request
	 * without credentials is what draws that 401 challenge. longTermKeyBytes receives the key that
	 * process later uses to sign the response.
	 */
	void authenticate(STUNMessage request, TransportAddress remoteAddress, RelayOperation operation, Holder<byte[]> longTermKeyBytes) throws Exception
	{
		boolean missingCredentials = false;
		BooleanHolder missingCredentialsHolder = new BooleanHolder(missingCredentials);
		boolean authenticated = tryAuthenticate(request, operation, missingCredentialsHolder, longTermKeyBytes);
		missingCredentials = missingCredentialsHolder.getValue();
		if (authenticated == false)
		{
			if (missingCredentials == false && Log.getIsWarnEnabled())
			{
				Log.warnFormat("Could not process {0} request for {1} - authentication failed.", getRelayOperationName(operation), remoteAddress.toString());
			}
			throw new STUNUnauthorizedException();
		}
	}

	/**
	 * Checks that a request touching an existing allocation carries the username and realm stored
	 * in that allocation. The message-integrity attribute is only tested for presence here,
	 * because its validity was already checked by authenticate.
	 */
	private boolean authorize(TURNAllocation allocation, STUNMessage request)
	{
		STUNUsernameAttribute username = request.getUsername();
		STUNRealmAttribute realm = request.getRealm();
		STUNMessageIntegrityAttribute messageIntegrity = request.getMessageIntegrity();

		if (username == null || realm == null || messageIntegrity == null)
		{
			return false;
		}
		return Global.equals(allocation.getUsername(), username.getValue()) && Global.equals(allocation.getRealm(), realm.getValue());
	}

	/**
	 * Reports through missingNonce whether the attribute was absent, so the caller can choose 401
	 * (absent) or 438 (present but not the current nonce). With stale-nonce security off, every
	 * request passes and the nonce is never read.
	 */
	boolean checkNonce(STUNMessage request, BooleanHolder missingNonce) throws Exception
	{
		if (getStaleNonceSecurity() == false)
		{
			missingNonce.setValue(false);
			return true;
		}

		STUNNonceAttribute nonce = request.getNonce();
		if (nonce == null)
		{
			missingNonce.setValue(true);
			return false;
		}
		missingNonce.setValue(false);
		return Global.equals(nonce.getValue(), _nonce);
	}

	/**
	 * Turns the nonce check into exceptions: a missing nonce gives 401 and a nonce other than the
	 * current _nonce gives 438. Both codes make createExceptionResponse attach the current nonce
	 * so the client can retry with it. Every relay request handler calls this before authenticate.
	 */
	void checkNonce(STUNMessage request, TransportAddress remoteAddress, RelayOperation operation) throws Exception
	{
		boolean missingNonce = false;
		BooleanHolder missingNonceHolder = new BooleanHolder(missingNonce);
		boolean passed = checkNonce(request, missingNonceHolder);
		missingNonce = missingNonceHolder.getValue();
		if (passed == false)
		{
			if (missingNonce)
			{
				if (Log.getIsDebugEnabled())
				{
					Log.debugFormat("Could not process {0} request for {1} - missing nonce.", getRelayOperationName(operation), remoteAddress.toString());
				}
				throw new STUNUnauthorizedException();
			}
			else
			{
				if (Log.getIsDebugEnabled())
				{
					Log.debugFormat("Could not process {0} request for {1} - stale nonce.", getRelayOperationName(operation), remoteAddress.toString());
				}
				throw new STUNStaleNonceException();
			}
		}
	}

	/**
	 * Builds a success response whose relayed address uses the public IP when one is set, and
	 * otherwise the allocation's local address; the port is always the relay socket's port. The
	 * mapped addresses echo the client's source address as this server sees it.
	 */
	private STUNAllocateResponse createAllocateResponse(STUNAllocateRequest request, TURNAllocation allocation, TransportAddress remoteAddress) throws Exception
	{
		STUNAllocateResponse response = new STUNAllocateResponse(request.getTransactionId(), true);

		String ipAddress = fm.StringExtensions.isNullOrEmpty(getPublicIPAddress()) ? allocation.getLocalIPAddress() : getPublicIPAddress();
		int localPort = allocation.getLocalPort();
		response.setXorRelayedAddress(new STUNXorRelayedAddressAttribute(ipAddress, localPort, request.getTransactionId()));

		// Reports the lifetime the allocation actually got after clamping, not the one the client
		// asked for.
		response.setLifetime(new STUNLifetimeAttribute(allocation.getLastLifetime()));

		// A token exists only when an EVEN-PORT request also reserved the next higher port; the
		// client can present it in a later allocate to claim that port.
		if (allocation.getReservation() != null)
		{
			response.setReservationToken(new STUNReservationTokenAttribute(allocation.getReservation()));
		}

		response.setXorMappedAddress(new STUNXorMappedAddressAttribute(remoteAddress.getIPAddress(), remoteAddress.getPort(), request.getTransactionId()));
		response.setMappedAddress(new STUNMappedAddressAttribute(remoteAddress.getIPAddress(), remoteAddress.getPort()));

		return response;
	}

	/**
	 * Wraps a message, such as a handler's cancellation error, in a plain Exception so it goes
	 * through the same code mapping as thrown exceptions.
	 */
	STUNMessage createErrorResponse(STUNMessage request, TransportAddress remoteAddress, String error) throws Exception
	{
		return createExceptionResponse(request, remoteAddress, new Exception(error));
	}

	/**
	 * Builds an error response of the same message family as the request and keeps its transaction
	 * id, so the client can match the error to its request.
	 */
	STUNMessage createExceptionResponse(STUNMessage request, TransportAddress remoteAddress, Exception ex) throws Exception
	{
		STUNMessage message = STUNMessage.createSiblingMessage(request.getClass(), STUNMessageType.ErrorResponse, request.getTransactionId());
		// A code of 0 means the exception's class has no STUN error code. Such exceptions are
		// logged with their stack and reported as 500 Server Error.
		int code = STUNException.getCode(ex.getClass());
		if (code == 0)
		{
			if (Log.getIsErrorEnabled())
			{
				Log.error(fm.StringExtensions.format("An exception occurred while processing request from {0}.", remoteAddress.toString()), ex);
			}
			code = 500;
		}
		message.setErrorCode(new STUNErrorCodeAttribute(code, getReason(code)));

		// Only 401 and 438 carry NONCE and REALM, the two values a client needs to build
		// credentials and retry.
		switch (code)
		{
			case 401: case 438:
				if (_nonce != null)
				{
					message.setNonce(new STUNNonceAttribute(_nonce));
				}
				if (getRealm() != null)
				{
					message.setRealm(new STUNRealmAttribute(getRealm()));
				}
				break;
		}

		return message;
	}

	/**
	 * Creates and binds a listening TCP socket for start. Unlike the holder variant, an address in
	 * use is an exception here, which start logs before moving on to the next address.
	 */
	private TcpSocket createTcpSocket(String ipAddress, int port) throws Exception
	{
		boolean addressInUse = false;
		// The socket's address family follows the address being bound, so an IPv6 address gets an
		// IPv6 socket.
		boolean isIPv6 = Global.equals(LocalNetwork.getAddressType(ipAddress), AddressType.IPv6);
		TcpSocket socket = new TcpSocket(true, isIPv6, false);
		BooleanHolder addressInUseHolder = new BooleanHolder(addressInUse);
		socket.bind(ipAddress, port, addressInUseHolder);
		addressInUse = addressInUseHolder.getValue();
		if (addressInUse)
		{
			throw new Exception("TCP address is in use.");
		}
		return socket;
	}

	/**
	 * Relay-socket variant used by port allocation: a failed bind leaves socket null instead of
	 * throwing, so the caller can try another port. When _tcpSockets is null, a virtual socket is
	 * bound on the adapter's IP instead, and ipAddress goes unused.
	 */
	private void createTcpSocket(String ipAddress, int port, Holder<TcpSocket> socket, Holder<VirtualTcpSocket> virtualSocket) throws Exception
	{
		if (_tcpSockets != null)
		{
			boolean addressInUse = false;
			boolean isIPv6 = Global.equals(LocalNetwork.getAddressType(ipAddress), AddressType.IPv6);
			socket.setValue(new TcpSocket(true, isIPv6, false));
			virtualSocket.setValue(null);
			try
			{
				BooleanHolder addressInUseHolder = new BooleanHolder(addressInUse);
				socket.getValue().bind(ipAddress, port, addressInUseHolder);
				addressInUse = addressInUseHolder.getValue();
			}
			catch (Exception exception)
			{
				Log.warn("Could not bind TCP relay socket.", exception);
				socket.setValue(null);
			}
			if (addressInUse)
			{
				socket.setValue(null);
			}
		}
		else
		{
			socket.setValue(null);
			virtualSocket.setValue(new VirtualTcpSocket(getVirtualAdapter()));
			virtualSocket.getValue().bind(getVirtualAdapter().getIPAddress(), port);
		}
	}

	/**
	 * Works like the TCP variant, for UDP relay sockets. On success exactly one of the two holders
	 * is non-null, and after a failed real bind both are null. The branch taken follows
	 * _udpSockets, which start sets only when no virtual adapter is configured.
	 */
	private void createUdpSocket(String ipAddress, int port, Holder<UdpSocket> socket, Holder<VirtualUdpSocket> virtualSocket) throws Exception
	{
		if (_udpSockets != null)
		{
			boolean addressInUse = false;
			boolean isIPv6 = Global.equals(LocalNetwork.getAddressType(ipAddress), AddressType.IPv6);
			socket.setValue(new UdpSocket(isIPv6));
			virtualSocket.setValue(null);
			try
			{
				BooleanHolder addressInUseHolder = new BooleanHolder(addressInUse);
				socket.getValue().bind(ipAddress, port, addressInUseHolder);
				addressInUse = addressInUseHolder.getValue();
			}
			catch (Exception exception)
			{
				// A bind error closes the socket and leaves it null instead of throwing.
				// tryAllocateUdpSocket then reports failure and the caller moves on to the next
				// port.
				Log.warn("Could not bind UDP relay socket.", exception);
				socket.getValue().close();
				socket.setValue(null);
			}
			if (addressInUse)
			{
				// An address in use is reported through the holder rather than as an exception.
				// The socket is closed before it is dropped so the port is not held.
				socket.getValue().close();
				socket.setValue(null);
			}
		}
		else
		{
			socket.setValue(null);
			virtualSocket.setValue(new VirtualUdpSocket(getVirtualAdapter()));
			virtualSocket.getValue().bind(getVirtualAdapter().getIPAddress(), port);
		}
	}

	/**
	 * Listening-socket variant for start: it throws when the address is in use, and start catches
	 * that for each address separately.
	 */
	private UdpSocket createUdpSocket(String ipAddress, int port) throws Exception
	{
		boolean addressInUse = false;
		boolean isIPv6 = Global.equals(LocalNetwork.getAddressType(ipAddress), AddressType.IPv6);
		UdpSocket socket = new UdpSocket(isIPv6);
		BooleanHolder addressInUseHolder = new BooleanHolder(addressInUse);
		socket.bind(ipAddress, port, addressInUseHolder);
		addressInUse = addressInUseHolder.getValue();
		if (addressInUse)
		{
			throw new Exception("UDP address is in use.");
		}
		return socket;
	}

	/**
	 * Listening sockets on a virtual adapter always bind to the adapter's IP; only the port comes
	 * from the caller.
	 */
	private VirtualTcpSocket createVirtualTcpSocket(int port) throws Exception
	{
		VirtualTcpSocket socket = new VirtualTcpSocket(getVirtualAdapter());
		socket.bind(getVirtualAdapter().getIPAddress(), port);
		return socket;
	}

	private VirtualUdpSocket createVirtualUdpSocket(int port) throws Exception
	{
		VirtualUdpSocket socket = new VirtualUdpSocket(getVirtualAdapter());
		socket.bind(getVirtualAdapter().getIPAddress(), port);
		return socket;
	}

	/** 
	 Disables IceLink relaying.
	*/
	public void disableRelay()
	{
		// With the delegate cleared, getRelayEnabled is false, so process answers only binding
		// requests and sends nothing back for other messages. Allocations that already exist are
		// not touched here.
		_relayAuthenticate = null;
		if (Log.getIsInfoEnabled())
		{
			Log.infoFormat("IceLink relaying is disabled.");
		}
	}

	private void doTcpAccept(TcpSocket tcpSocket, VirtualTcpSocket virtualTcpSocket)
	{
		// A closed socket ends the accept chain. Otherwise tcpAccept starts one asynchronous
		// accept, and its completion handler calls back into this method while the server runs.
		if ((tcpSocket != null && tcpSocket.getIsClosed()) || (virtualTcpSocket != null && virtualTcpSocket.getIsClosed()))
		{
			return;
		}

		tcpAccept(tcpSocket, virtualTcpSocket);
	}

	private void doUdpReceive(UdpSocket udpSocket, VirtualUdpSocket virtualUdpSocket)
	{
		// Loops while the given socket is open, and a null socket does not stop the loop.
		// udpReceive returns true after handling a datagram synchronously, so the loop goes on. It
		// returns false when receiveAsync gives no synchronous result, for any virtual socket, or
		// on error; receiving then continues from udpReceiveComplete while the server runs.
		while ((udpSocket == null || udpSocket.getIsClosed() == false) && (virtualUdpSocket == null || virtualUdpSocket.getIsClosed() == false))
		{
			if (udpReceive(udpSocket, virtualUdpSocket) == false)
			{
				break;
			}
		}
	}

	/** 
	 Enables IceLink relaying.
	*/
	public void enableRelay(SingleFunction<RelayAuthenticateArgs, RelayAuthenticateResult> relayAuthenticate)
	{
		// The callback is asked for credentials on each authenticated relay request. It receives
		// the username, realm and operation, and returns a password, ready long-term key bytes, or
		// null to refuse. Setting it is what turns relay handling on.
		_relayAuthenticate = relayAuthenticate;
		if (Log.getIsInfoEnabled())
		{
			Log.infoFormat("IceLink relaying is enabled.");
		}
	}

	/**
	 * Timer callback fired 30 seconds after a reservation is created. If an allocate already
	 * claimed the token, its entry is gone and nothing happens; otherwise the reserved socket is
	 * taken out of the map and closed.
	 */
	private void expireReservedUdpSocket(Object state)
	{
		String key = (String)state;
		UdpSocket socket = null;
		VirtualUdpSocket virtualSocket = null;
		boolean found;
		// Lookup and removal share _reservationsLock with the claiming code in
		// processAllocateRequest, so a reserved socket goes either to an allocate or to this
		// expiry, not to both.
		synchronized (_reservationsLock)
		{
			if (_udpSockets != null)
			{
				Holder<UdpSocket> socketHolder = new Holder<UdpSocket>(socket);
				found = HashMapExtensions.tryGetValue(_reservations, key, socketHolder);
				socket = socketHolder.getValue();
				if (found)
				{
					HashMapExtensions.remove(_reservations, key);
				}
			}
			else
			{
				Holder<VirtualUdpSocket> virtualSocketHolder = new Holder<VirtualUdpSocket>(virtualSocket);
				found = HashMapExtensions.tryGetValue(_virtualReservations, key, virtualSocketHolder);
				virtualSocket = virtualSocketHolder.getValue();
				if (found)
				{
					HashMapExtensions.remove(_virtualReservations, key);
				}
			}
		}
		// The socket is closed outside the lock. A close failure is ignored, and the finally block
		// still logs the expiry.
		if (socket != null || virtualSocket != null)
		{
			try
			{
				if (_udpSockets != null)
				{
					socket.close();
				}
				else
				{
					virtualSocket.close();
				}
			}
			catch (Exception exception)
			{
			}
			finally
			{
				if (Log.getIsWarnEnabled())
				{
					Log.warnFormat("UDP socket reservation {0} has expired and been removed.", key);
				}
			}
		}
	}

	/**
	 * A new nonce is the Base64 text of a new GUID's bytes. After each rotation, requests still
	 * carrying the previous value fail checkNonce with 438.
	 */
	private String generateNonce()
	{
		return Convert.toBase64String(Guid.newGuid().toByteArray());
	}

	private String generateRealm()
	{
		// The default realm is the first 16 characters of a Base64-encoded GUID, so each instance
		// gets its own realm unless setRealm replaces it.
		return fm.StringExtensions.substring(Convert.toBase64String(Guid.newGuid().toByteArray()), 0, 16);
	}

	/**
	 * When not null or empty, this address goes into XOR-RELAYED-ADDRESS instead of the relay
	 * socket's own address.
	 */
	private String _publicIPAddress;

	public int getDefaultAllocateLifetime()
	{
		return __defaultAllocateLifetime;
	}

	/**
	 * Lifetime in seconds given to new allocations when a request has no LIFETIME or forcing is
	 * on. setDefaultAllocateLifetime keeps it between the minimum and the maximum.
	 */
	private int __defaultAllocateLifetime;

	public int getDefaultRefreshLifetime()
	{
		return __defaultRefreshLifetime;
	}

	private int __defaultRefreshLifetime;

	public boolean getForceDefaultAllocateLifetime()
	{
		return _forceDefaultAllocateLifetime;
	}

	/**
	 * When true, processAllocateRequest ignores a requested LIFETIME and always uses the default;
	 * the refresh flag below does the same for processRefreshRequest.
	 */
	private boolean _forceDefaultAllocateLifetime;

	public boolean getForceDefaultRefreshLifetime()
	{
		return _forceDefaultRefreshLifetime;
	}

	private boolean _forceDefaultRefreshLifetime;

	/** 
	 Gets the TURN/STUN server's local IP address.
	*/
	public String getLocalIPAddress()
	{
		// Returns the first listening address, or null before start or when no listening socket
		// exists.
		String[] localIPAddresses = getLocalIPAddresses();
		if (localIPAddresses == null || localIPAddresses.length == 0)
		{
			return null;
		}
		else
		{
			return localIPAddresses[0];
		}
	}

	/** 
	 Gets the TURN/STUN server's local IP addresses.
	*/
	public String[] getLocalIPAddresses()
	{
		// Reads the field once into a local, so the length and the elements come from the same
		// array. Real sockets are checked first and virtual ones only when no real array exists,
		// matching the mode start chose. Returns null before the first start.
		UdpSocket[] udpSockets = _udpSockets;
		if (udpSockets == null)
		{
			VirtualUdpSocket[] virtualUdpSockets = _virtualUdpSockets;
			if (virtualUdpSockets == null)
			{
				return null;
			}
			else
			{
				String[] ipAddresses = new String[ArrayExtensions.getLength(virtualUdpSockets)];
				for (int i = 0; i < ArrayExtensions.getLength(virtualUdpSockets); i++)
				{
					ipAddresses[i] = virtualUdpSockets[i].getLocalIPAddress();
				}
				return ipAddresses;
			}
		}
		else
		{
			String[] ipAddresses = new String[ArrayExtensions.getLength(udpSockets)];
			for (int i = 0; i < ArrayExtensions.getLength(udpSockets); i++)
			{
				ipAddresses[i] = udpSockets[i].getLocalIPAddress();
			}
			return ipAddresses;
		}
	}

	/** 
	 Gets the TURN/STUN server's local port.
	*/
	public int getLocalPort()
	{
		// Returns 0 when getLocalPorts is null, that is, before start. Example: after starting on
		// one address at port 3478 it returns 3478.
		int[] localPorts = getLocalPorts();
		if (localPorts == null)
		{
			return 0;
		}
		else
		{
			return localPorts[0];
		}
	}

	/** 
	 Gets the TURN/STUN server's local ports.
	*/
	public int[] getLocalPorts()
	{
		UdpSocket[] udpSockets = _udpSockets;
		if (udpSockets == null)
		{
			VirtualUdpSocket[] virtualUdpSockets = _virtualUdpSockets;
			if (virtualUdpSockets == null)
			{
				return null;
			}
			else
			{
				int[] ports = new int[ArrayExtensions.getLength(virtualUdpSockets)];
				for (int i = 0; i < ArrayExtensions.getLength(virtualUdpSockets); i++)
				{
					ports[i] = virtualUdpSockets[i].getLocalPort();
				}
				return ports;
			}
		}
		else
		{
			int[] ports = new int[ArrayExtensions.getLength(udpSockets)];
			for (int i = 0; i < ArrayExtensions.getLength(udpSockets); i++)
			{
				ports[i] = udpSockets[i].getLocalPort();
			}
			return ports;
		}
	}

	public int getMaxAllocateLifetime()
	{
		return __maxAllocateLifetime;
	}

	/**
	 * Upper bound for allocate lifetimes in seconds. setMaxAllocateLifetime never stores a value
	 * below the 600-second minimum.
	 */
	private int __maxAllocateLifetime;

	public int getMaxRefreshLifetime()
	{
		return __maxRefreshLifetime;
	}

	private int __maxRefreshLifetime;

	/** 
	 Gets the minimum allocate lifetime.
	*/
	public int getMinAllocateLifetime()
	{
		// Fixed floor in seconds used by the clamps in processAllocateRequest,
		// setDefaultAllocateLifetime and setMaxAllocateLifetime.
		return 600;
	}

	/** 
	 Gets the minimum refresh lifetime.
	*/
	public int getMinRefreshLifetime()
	{
		// Fixed floor in seconds used by the clamps in processRefreshRequest,
		// setDefaultRefreshLifetime and setMaxRefreshLifetime.
		return 600;
	}

	/** 
	 Gets the public IP address.
	*/
	public String getPublicIPAddress()
	{
		return _publicIPAddress;
	}

	private String _realm;

	/** 
	 Gets the TURN/STUN server's realm.
	*/
	public String getRealm()
	{
		return _realm;
	}

	/**
	 * Maps a STUN/TURN error code to the reason phrase placed in the ERROR-CODE attribute. Codes
	 * that are not listed get a null phrase.
	 */
	private String getReason(int errorCode)
	{
		switch (errorCode)
		{
			case 400:
				return "Bad Request";
			case 401:
				return "Unauthorized";
			case 403:
				return "Forbidden";
			case 404:
				return "Not Found";
			case 420:
				return "Unknown Attribute";
			case 300:
				return "Try Alternate";
			case 500:
				return "Server Error";
			case 508:
				return "Insufficient Capacity";
			case 437:
				return "Allocation Mismatch";
			case 438:
				return "Stale Nonce";
			case 441:
				return "Wrong Credentials";
			case 442:
				return "Unsupported Transport Protocol";
			case 446:
				return "Connection Already Exists";
			case 447:
				return "Connection Timeout or Failure";
			case 486:
				return "Allocation Quote Reached";
			case 487:
				return "Role Conflict";
			default:
				return null;
		}
	}

	/**
	 * Counts allocations under the allocations lock. Expired allocations still in the map are
	 * counted until a lookup or their expiry callback removes them.
	 */
	public int getRelayAllocationCount()
	{
		int count;
		synchronized (_allocationsLock)
		{
			count = HashMapExtensions.getCount(_allocations);
		}
		return count;
	}

	/** 
	 Gets whether or not IceLink relaying is enabled.
	*/
	public boolean getRelayEnabled()
	{
		return _relayAuthenticate != null;
	}

	/** 
	 Delegate attached to perform relay authentication.
	*/
	private SingleFunction<RelayAuthenticateArgs, RelayAuthenticateResult> _relayAuthenticate;

	/**
	 * The name is used only in log messages; any operation not matched here is printed as Unknown.
	 */
	private String getRelayOperationName(RelayOperation operation)
	{
		if (operation == RelayOperation.Allocate)
		{
			return "Allocate";
		}
		if (operation == RelayOperation.CreatePermission)
		{
			return "Create-Permission";
		}
		if (operation == RelayOperation.Refresh)
		{
			return "Refresh";
		}

		return "Unknown";
	}

	public int getRelayPortMax()
	{
		return __relayPortMax;
	}

	/**
	 * Relay ports come from this inclusive range, which defaults to the dynamic port range of
	 * 49152 to 65535.
	 */
	private int __relayPortMax = 65535;

	public int getRelayPortMin()
	{
		return __relayPortMin;
	}

	private int __relayPortMin = 49152;

	public boolean getStaleNonceSecurity()
	{
		return _staleNonceSecurity;
	}

	/**
	 * When false, checkNonce lets every request pass. The nonce is still generated, rotated, and
	 * attached to 401 and 438 responses.
	 */
	private boolean _staleNonceSecurity;

	public boolean getTcpEnabled()
	{
		return __tcpEnabled;
	}

	/**
	 * Set only by the constructor, which throws when TCP is requested, so on any constructed
	 * instance this is false.
	 */
	private boolean __tcpEnabled;

	public VirtualAdapter getVirtualAdapter()
	{
		return _virtualAdapter;
	}

	/**
	 * When set before start, the server listens and relays through sockets on this adapter instead
	 * of real sockets.
	 */
	private VirtualAdapter _virtualAdapter;

	/**
	 * Each firing replaces the nonce and schedules the next timer through processNonce.
	 */
	private void nonceTimerCallback(Object state)
	{
		processNonce();
	}

	/**
	 * Called by an allocation when it expires. The allocation found under the client address is
	 * removed and closed.
	 */
	private void onAllocationExpired(TransportAddress remoteAddress)
	{
		synchronized (_allocationsLock)
		{
			TURNAllocation allocation = null;
			Holder<TURNAllocation> allocationHolder = new Holder<TURNAllocation>(allocation);
			boolean found = HashMapExtensions.tryGetValue(_allocations, remoteAddress.toString(), allocationHolder);
			allocation = allocationHolder.getValue();
			if (found)
			{
				removeAllocation(allocation);
				if (Log.getIsDebugEnabled())
				{
					Log.debugFormat("Socket allocation for {0} has expired and been removed.", remoteAddress.toString());
				}
			}
		}
	}

	private void onSocketAccepted(TURNSocketAcceptedArgs e)
	{
	}

	/**
	 * Sends a datagram from a peer back to the client. A channel bound to the peer's full address
	 * is used first, with ChannelData framing. Otherwise the peer's IP must have a permission and
	 * the data goes out as a Data indication. With neither, the datagram is dropped.
	 */
	private void onUdpDataReceived(TURNUdpAllocation allocation, TransportAddress remoteAddress, byte[] data) throws Exception
	{
		int channelNumber = allocation.hasChannelBindingAddress(remoteAddress);
		if (channelNumber != 0)
		{
			// ChannelData layout: a 2-byte channel number, a 2-byte payload length, then the
			// payload. Example: a 10-byte payload yields a 14-byte message whose bytes 2 and 3
			// hold 10.
			byte[] output = new byte[4 + ArrayExtensions.getLength(data)];
			Binary.toBytes16(channelNumber, false, output, 0);
			Binary.toBytes16(ArrayExtensions.getLength(data), false, output, 2);
			BitAssistant.copy(data, 0, output, 4, ArrayExtensions.getLength(data));
			// The reply leaves through the listening socket the client sent its allocate to, so it
			// comes from the address the client already talks to.
			if (allocation.getServerSocket() != null)
			{
				allocation.getServerSocket().send(output, allocation.getClientAddress().getIPAddress(), allocation.getClientAddress().getPort());
			}
			else
			{
				allocation.getVirtualServerSocket().send(output, allocation.getClientAddress().getIPAddress(), allocation.getClientAddress().getPort());
			}
		}
		else if (allocation.hasPermission(remoteAddress.getIPAddress()))
		{
			STUNDataIndication indication = new STUNDataIndication();
			// XOR-PEER-ADDRESS tells the client which peer sent the data, because one allocation
			// can hold permissions for several peers. It is encoded with the indication's own
			// transaction id.
			indication.setXorPeerAddress(new STUNXorPeerAddressAttribute(remoteAddress.getIPAddress(), remoteAddress.getPort(), indication.getTransactionId()));
			indication.setData(new STUNDataAttribute(data));
			ServerEventArgs e = new ServerEventArgs(this, remoteAddress);
			e.setReceiveInfo(new ReceiveInfo(indication, allocation));
			// A BeforeReceive handler can cancel; a cancelled datagram is dropped silently and no
			// AfterReceive event is raised.
			if (raiseBeforeEvent(EventType.BeforeReceive, ProtocolType.Udp, e))
			{
				if (allocation.getServerSocket() != null)
				{
					allocation.getServerSocket().send(indication.getBytes(), allocation.getClientAddress().getIPAddress(), allocation.getClientAddress().getPort());
				}
				else
				{
					allocation.getVirtualServerSocket().send(indication.getBytes(), allocation.getClientAddress().getIPAddress(), allocation.getClientAddress().getPort());
				}
				raiseAfterEvent(EventType.AfterReceive, ProtocolType.Udp, e);
			}
		}
	}

	/**
	 * Dispatches one parsed STUN message by its class and returns the reply to send, or null for
	 * none. Binding requests are answered even with relaying disabled. Every branch raises a
	 * before event that can cancel (which gives an error reply), runs the handler, then raises the
	 * after event.
	 */
	private STUNMessage process(STUNMessage request, UdpSocket udpSocket, VirtualUdpSocket virtualUdpSocket, TransportAddress remoteAddress) throws Exception, STUNUnauthorizedException, STUNStaleNonceException, STUNAllocationMismatchException, STUNBadRequestException, STUNUnsupportedTransportProtocolException, STUNWrongCredentialsException
	{
		STUNMessage response = null;
		try
		{
			ServerEventArgs e = new ServerEventArgs(this, remoteAddress);

			if (request instanceof STUNBindingRequest)
			{
				if (Log.getIsDebugEnabled())
				{
					Log.debugFormat("Processing UDP binding request from {0}.", remoteAddress.toString());
				}
				if (raiseBeforeEvent(EventType.BeforeBinding, ProtocolType.Udp, e))
				{
					response = processBindingRequest((STUNBindingRequest)request, remoteAddress);
					raiseAfterEvent(EventType.AfterBinding, ProtocolType.Udp, e);
					if (Log.getIsDebugEnabled())
					{
						Log.debugFormat("Processed UDP binding request from {0}.", remoteAddress.toString());
					}
				}
				else
				{
					response = createErrorResponse(request, remoteAddress, e.getCancelledError());
				}
			}
			else
			{
				// Returning null here means processBuffer sends nothing back.
				if (getRelayEnabled() == false)
				{
					return response;
				}

				// Set by authenticate inside the allocate, refresh, create-permission and
				// channel-bind handlers; it stays null for send indications.
				byte[] longTermKeyBytes = null;
				if (request instanceof STUNSendIndication)
				{
					// A send indication never gets a response, even when its data cannot be
					// relayed.
					e.setSendInfo(new SendInfo(request));
					if (raiseBeforeEvent(EventType.BeforeSend, ProtocolType.Udp, e))
					{
						TURNAllocation allocation = processSendIndication((STUNSendIndication)request, remoteAddress);
						e.setSendInfo(new SendInfo(request, allocation));
						raiseAfterEvent(EventType.AfterSend, ProtocolType.Udp, e);
					}
					else
					{
						response = createErrorResponse(request, remoteAddress, e.getCancelledError());
					}
				}
				else if (request instanceof STUNAllocateRequest)
				{
					if (Log.getIsDebugEnabled())
					{
						Log.debugFormat("Processing UDP allocate request from {0}.", remoteAddress.toString());
					}
					e.setAllocateInfo(new AllocateInfo(request));
					if (raiseBeforeEvent(EventType.BeforeAllocate, ProtocolType.Udp, e))
					{
						// The allocation records the listening socket the request came in on, so
						// data relayed later goes back to the client from that same socket.
						TransportAddress localAddress = (udpSocket != null) ? new TransportAddress(udpSocket.getLocalIPAddress(), udpSocket.getLocalPort()) : new TransportAddress(virtualUdpSocket.getLocalIPAddress(), virtualUdpSocket.getLocalPort());
						Holder<byte[]> longTermKeyHolder = new Holder<byte[]>(longTermKeyBytes);
						STUNAllocateResponse allocateResponse = processAllocateRequest((STUNAllocateRequest)request, ProtocolType.Udp, localAddress, udpSocket, virtualUdpSocket, remoteAddress, longTermKeyHolder);
						longTermKeyBytes = longTermKeyHolder.getValue();
						response = allocateResponse;
						e.setAllocateInfo(new AllocateInfo(request, response));
						raiseAfterEvent(EventType.AfterAllocate, ProtocolType.Udp, e);
						if (Log.getIsDebugEnabled())
						{
							Log.debugFormat("Processed UDP allocate request from {0}.", remoteAddress.toString());
						}
					}
					else
					{
						response = createErrorResponse(request, remoteAddress, e.getCancelledError());
					}
				}
				else if (request instanceof STUNRefreshRequest)
				{
					if (Log.getIsDebugEnabled())
					{
						Log.debugFormat("Processing UDP refresh request from {0}.", remoteAddress.toString());
					}
					e.setRefreshInfo(new RefreshInfo(request));
					if (raiseBeforeEvent(EventType.BeforeRefresh, ProtocolType.Udp, e))
					{
						Holder<byte[]> refreshLongTermKeyHolder = new Holder<byte[]>(longTermKeyBytes);
						STUNRefreshResponse refreshResponse = processRefreshRequest((STUNRefreshRequest)request, remoteAddress, refreshLongTermKeyHolder);
						longTermKeyBytes = refreshLongTermKeyHolder.getValue();
						response = refreshResponse;
						e.setRefreshInfo(new RefreshInfo(request, response));
						raiseAfterEvent(EventType.AfterRefresh, ProtocolType.Udp, e);
						if (Log.getIsDebugEnabled())
						{
							Log.debugFormat("Processed UDP refresh request from {0}.", remoteAddress.toString());
						}
					}
					else
					{
						response = createErrorResponse(request, remoteAddress, e.getCancelledError());
					}
				}
				else if (request instanceof STUNCreatePermissionRequest)
				{
					if (Log.getIsDebugEnabled())
					{
						Log.debugFormat("Processing UDP create-permission request from {0}.", remoteAddress.toString());
					}
					e.setCreatePermissionInfo(new CreatePermissionInfo(request));
					if (raiseBeforeEvent(EventType.BeforeCreatePermission, ProtocolType.Udp, e))
					{
						Holder<byte[]> permissionLongTermKeyHolder = new Holder<byte[]>(longTermKeyBytes);
						STUNCreatePermissionResponse permissionResponse = processCreatePermissionRequest((STUNCreatePermissionRequest)request, remoteAddress, permissionLongTermKeyHolder);
						longTermKeyBytes = permissionLongTermKeyHolder.getValue();
						response = permissionResponse;
						e.setCreatePermissionInfo(new CreatePermissionInfo(request, response));
						raiseAfterEvent(EventType.AfterCreatePermission, ProtocolType.Udp, e);
						if (Log.getIsDebugEnabled())
						{
							Log.debugFormat("Processed UDP create-permission request from {0}.", remoteAddress.toString());
						}
					}
					else
					{
						response = createErrorResponse(request, remoteAddress, e.getCancelledError());
					}
				}
				else if (request instanceof STUNChannelBindRequest)
				{
					if (Log.getIsDebugEnabled())
					{
						Log.debugFormat("Processing UDP channel-bind request from {0}.", remoteAddress.toString());
					}
					e.setChannelBindInfo(new ChannelBindInfo(request));
					if (raiseBeforeEvent(EventType.BeforeChannelBind, ProtocolType.Udp, e))
					{
						Holder<byte[]> channelBindLongTermKeyHolder = new Holder<byte[]>(longTermKeyBytes);
						STUNChannelBindResponse channelBindResponse = processChannelBindRequest((STUNChannelBindRequest)request, remoteAddress, channelBindLongTermKeyHolder);
						longTermKeyBytes = channelBindLongTermKeyHolder.getValue();
						response = channelBindResponse;
						e.setChannelBindInfo(new ChannelBindInfo(request, response));
						raiseAfterEvent(EventType.AfterChannelBind, ProtocolType.Udp, e);
						if (Log.getIsDebugEnabled())
						{
							Log.debugFormat("Processed UDP channel-bind request from {0}.", remoteAddress.toString());
						}
					}
					else
					{
						response = createErrorResponse(request, remoteAddress, e.getCancelledError());
					}
				}

				// Reached only when no handler threw. The key the client authenticated with signs
				// the response with MESSAGE-INTEGRITY, and then FINGERPRINT is added.
				if (longTermKeyBytes != null)
				{
					response.setMessageIntegrity(new STUNMessageIntegrityAttribute(longTermKeyBytes));
					response.setFingerprint(new STUNFingerprintAttribute());
				}
			}
		}
		catch (Exception exception)
		{
			// An exception from any handler becomes an error response with its STUN code.
			// Indications are never answered, so for them the exception is simply swallowed.
			if (Global.equals(request.getMessageType(), STUNMessageType.Indication) == false)
			{
				response = createExceptionResponse(request, remoteAddress, exception);
			}
		}
		return response;
	}

	/**
	 * Runs in this order: nonce check, authentication, then under the allocations lock duplicate
	 * detection, transport and attribute checks, lifetime clamping, relay socket setup,
	 * registration, and start of receiving. A second allocate from the same client address with
	 * the same transaction id counts as a retransmission and gets the existing allocation's
	 * response again; a different id gets 437 Allocation Mismatch.
	 */
	STUNAllocateResponse processAllocateRequest(STUNAllocateRequest request, ProtocolType protocolType, TransportAddress localAddress, UdpSocket udpServerSocket, VirtualUdpSocket virtualUdpServerSocket, TransportAddress remoteAddress, Holder<byte[]> longTermKeyBytes, Holder<TURNAllocation> allocation) throws STUNUnauthorizedException, STUNStaleNonceException, STUNAllocationMismatchException, Exception, STUNBadRequestException, STUNUnsupportedTransportProtocolException
	{
		checkNonce(request, remoteAddress, RelayOperation.Allocate);
		authenticate(request, remoteAddress, RelayOperation.Allocate, longTermKeyBytes);

		STUNRequestedTransportAttribute requestedTransport = request.getRequestedTransport();
		STUNReservationTokenAttribute reservationToken = request.getReservationToken();
		STUNEvenPortAttribute evenPort = request.getEvenPort();
		STUNDontFragmentAttribute dontFragment = request.getDontFragment();
		STUNLifetimeAttribute lifetime = request.getLifetime();
		STUNUsernameAttribute username = request.getUsername();
		STUNRealmAttribute realm = request.getRealm();
		STUNMessageIntegrityAttribute messageIntegrity = request.getMessageIntegrity();

		synchronized (_allocationsLock)
		{
			TURNAllocation existingAllocation = null;
			Holder<TURNAllocation> allocationHolder = new Holder<TURNAllocation>(existingAllocation);
			boolean allocationFound = tryGetAllocation(remoteAddress, allocationHolder);
			existingAllocation = allocationHolder.getValue();
			if (allocationFound)
			{
				if (BitAssistant.sequencesAreEqual(existingAllocation.getTransactionId(), request.getTransactionId()) == false)
				{
					if (Log.getIsErrorEnabled())
					{
						Log.errorFormat("Could not process allocate request for {0} - allocation already exists (mismatch).", remoteAddress.toString());
					}
					throw new STUNAllocationMismatchException();
				}
				else
				{
					int localPort = existingAllocation.getLocalPort();
					if (Log.getIsDebugEnabled())
					{
						Log.debugFormat("Socket already allocated on port {0} for {1}.", IntegerExtensions.toString(localPort), remoteAddress.toString());
					}
					allocation.setValue(existingAllocation);
					return createAllocateResponse(request, existingAllocation, remoteAddress);
				}
			}

			if (requestedTransport == null)
			{
				if (Log.getIsErrorEnabled())
				{
					Log.errorFormat("Could not process allocate request for {0} - no requested transport.", remoteAddress.toString());
				}
				throw new STUNBadRequestException();
			}

			// Over a TCP listener the client may ask for a UDP relay, and the rest of the method
			// then treats the request as UDP. A requested protocol other than UDP or TCP gets 442.
			if (Global.equals(protocolType, ProtocolType.Tcp))
			{
				if (requestedTransport.getProtocol() == STUNRequestedTransportAttribute.getUdpProtocol())
				{
					protocolType = ProtocolType.Udp;
				}
				else if (requestedTransport.getProtocol() != STUNRequestedTransportAttribute.getTcpProtocol())
				{
					if (Log.getIsErrorEnabled())
					{
						Log.errorFormat("Could not process allocate request for {0} - requested transport protocol is not UDP or TCP.", remoteAddress.toString());
					}
					throw new STUNUnsupportedTransportProtocolException();
				}
			}

			if (Global.equals(protocolType, ProtocolType.Udp) && requestedTransport.getProtocol() != STUNRequestedTransportAttribute.getUdpProtocol())
			{
				if (Log.getIsErrorEnabled())
				{
					Log.errorFormat("Could not process allocate request for {0} - requested transport protocol is not UDP.", remoteAddress.toString());
				}
				throw new STUNUnsupportedTransportProtocolException();
			}

			// TCP allocations may not carry DONT-FRAGMENT, EVEN-PORT or RESERVATION-TOKEN, and UDP
			// allocations may not combine RESERVATION-TOKEN with EVEN-PORT. Each violation gets
			// 400.
			if (Global.equals(protocolType, ProtocolType.Tcp) && (dontFragment != null || evenPort != null || reservationToken != null))
			{
				if (Log.getIsErrorEnabled())
				{
					Log.errorFormat("Could not process allocate request for {0} - dont-fragment, even-port, and reservation-token attributes are not allowed.", remoteAddress.toString());
				}
				throw new STUNBadRequestException();
			}

			if (Global.equals(protocolType, ProtocolType.Udp) && reservationToken != null && evenPort != null)
			{
				if (Log.getIsErrorEnabled())
				{
					Log.errorFormat("Could not process allocate request for {0} - reservation token cannot be sent with even-port attribute.", remoteAddress.toString());
				}
				throw new STUNBadRequestException();
			}

			// calculate effective lifetime
			int defaultAllocateLifetime = getDefaultAllocateLifetime();
			// Example: with limits of 600 and 3600, a requested 100 becomes 600, 7200 becomes
			// 3600, and 1800 is kept. Without a LIFETIME attribute, or with forcing on, the
			// default applies.
			if (lifetime != null && getForceDefaultAllocateLifetime() == false)
			{
				defaultAllocateLifetime = MathAssistant.min(getMaxAllocateLifetime(), MathAssistant.max(getMinAllocateLifetime(), lifetime.getLifetime()));
			}

			if (Global.equals(protocolType, ProtocolType.Udp))
			{
				UdpSocket socket = null;
				VirtualUdpSocket virtualSocket = null;
				boolean reservationSocketFound;
				// A known token hands over the socket reserved by an earlier EVEN-PORT allocation
				// and removes it from the map, so its expiry timer later finds nothing. An unknown
				// or expired token falls through to allocating a new port.
				if (reservationToken != null)
				{
					String key = Convert.toBase64String(reservationToken.getToken());
					synchronized (_reservationsLock)
					{
						if (_udpSockets != null)
						{
							Holder<UdpSocket> reservationSocketHolder = new Holder<UdpSocket>(socket);
							reservationSocketFound = HashMapExtensions.tryGetValue(_reservations, key, reservationSocketHolder);
							socket = reservationSocketHolder.getValue();
							if (reservationSocketFound)
							{
								HashMapExtensions.remove(_reservations, key);
							}
						}
						else
						{
							Holder<VirtualUdpSocket> reservationVirtualHolder = new Holder<VirtualUdpSocket>(virtualSocket);
							reservationSocketFound = HashMapExtensions.tryGetValue(_virtualReservations, key, reservationVirtualHolder);
							virtualSocket = reservationVirtualHolder.getValue();
							if (reservationSocketFound)
							{
								HashMapExtensions.remove(_virtualReservations, key);
							}
						}
					}
				}

				byte[] reservation = null;
				// reservation stays null when the socket came from a token, so a claimed
				// reservation never creates a new one.
				if (socket == null && virtualSocket == null)
				{
					Holder<UdpSocket> udpSocketHolder = new Holder<UdpSocket>(socket);
					Holder<VirtualUdpSocket> virtualUdpSocketHolder = new Holder<VirtualUdpSocket>(virtualSocket);
					Holder<byte[]> reservationHolder = new Holder<byte[]>(reservation);
					allocateUdpSocket(localAddress, evenPort, remoteAddress, udpSocketHolder, virtualUdpSocketHolder, reservationHolder);
					socket = udpSocketHolder.getValue();
					virtualSocket = virtualUdpSocketHolder.getValue();
					reservation = reservationHolder.getValue();
				}

				Server server = this;
				// The allocation gets two callbacks: data from peers goes to onUdpDataReceived,
				// and expiry goes to onAllocationExpired. Exceptions from both are swallowed so
				// they do not escape into the allocation's code.
				TURNUdpAllocation udpAllocation = new TURNUdpAllocation(udpServerSocket, virtualUdpServerSocket, request.getTransactionId(), reservation, socket, virtualSocket, remoteAddress, username.getValue(), realm.getValue(), defaultAllocateLifetime, new Action3<TURNUdpAllocation, TransportAddress, byte[]>() { public void invoke(TURNUdpAllocation allocation, TransportAddress remoteAddress, byte[] data)
{
try
{
	server.onUdpDataReceived(allocation, remoteAddress, data);
}
catch (Exception exception)
{
}
}
}, new SingleAction<TransportAddress>() { public void invoke(TransportAddress remoteAddress)
{
try
{
	server.onAllocationExpired(remoteAddress);
}
catch (Exception exception)
{
}
}
});
				allocation.setValue(udpAllocation);
				// The allocation is registered under the client's address string before receiving
				// starts, so callbacks fired after that can find it in the map.
				HashMapExtensions.getItem(_allocations).put(remoteAddress.toString(), allocation.getValue());
				udpAllocation.startReceiving();
				return createAllocateResponse(request, allocation.getValue(), remoteAddress);
			}
			else if (Global.equals(protocolType, ProtocolType.Tcp))
			{
				TcpSocket tcpSocket = null;
				VirtualTcpSocket virtualTcpSocket = null;
				// Both locals are still null here, so this block always runs.
				if (tcpSocket == null && virtualTcpSocket == null)
				{
					Holder<TcpSocket> tcpSocketHolder = new Holder<TcpSocket>(tcpSocket);
					Holder<VirtualTcpSocket> virtualTcpSocketHolder = new Holder<VirtualTcpSocket>(virtualTcpSocket);
					allocateTcpSocket(localAddress, remoteAddress, tcpSocketHolder, virtualTcpSocketHolder);
					tcpSocket = tcpSocketHolder.getValue();
					virtualTcpSocket = virtualTcpSocketHolder.getValue();
				}

				Server server = this;
				TURNTcpAllocation tcpAllocation = new TURNTcpAllocation(request.getTransactionId(), tcpSocket, virtualTcpSocket, remoteAddress, username.getValue(), realm.getValue(), defaultAllocateLifetime, new SingleAction<TURNSocketAcceptedArgs>() { public void invoke(TURNSocketAcceptedArgs e)
{
try
{
	server.onSocketAccepted(e);
}
catch (Exception exception)
{
}
}
}, new SingleAction<TransportAddress>() { public void invoke(TransportAddress remoteAddress)
{
try
{
	server.onAllocationExpired(remoteAddress);
}
catch (Exception exception)
{
}
}
});
				allocation.setValue(tcpAllocation);
				HashMapExtensions.getItem(_allocations).put(remoteAddress.toString(), allocation.getValue());
				tcpAllocation.startAccepting();
				return createAllocateResponse(request, allocation.getValue(), remoteAddress);
			}
		}

		// Reached only when protocolType is neither UDP nor TCP after the checks above.
		throw new STUNUnsupportedTransportProtocolException();
	}

	/**
	 * Convenience overload for callers that need only the response, not the allocation it created
	 * or found.
	 */
	STUNAllocateResponse processAllocateRequest(STUNAllocateRequest request, ProtocolType protocolType, TransportAddress localAddress, UdpSocket udpServerSocket, VirtualUdpSocket virtualUdpServerSocket, TransportAddress remoteAddress, Holder<byte[]> longTermKeyBytes) throws STUNUnauthorizedException, STUNStaleNonceException, STUNAllocationMismatchException, Exception, STUNBadRequestException, STUNUnsupportedTransportProtocolException
	{
		TURNAllocation allocation = null;
		Holder<TURNAllocation> allocationHolder = new Holder<TURNAllocation>(allocation);
		STUNAllocateResponse response = processAllocateRequest(request, protocolType, localAddress, udpServerSocket, virtualUdpServerSocket, remoteAddress, longTermKeyBytes, allocationHolder);
		allocation = allocationHolder.getValue();
		return response;
	}

	/**
	 * A binding request needs no authentication and no stored state. The reply echoes the client's
	 * source address in both XOR-MAPPED-ADDRESS and MAPPED-ADDRESS.
	 */
	private STUNBindingResponse processBindingRequest(STUNBindingRequest request, TransportAddress remoteAddress) throws Exception
	{
		STUNBindingResponse response = new STUNBindingResponse(request.getTransactionId(), true);
		response.setXorMappedAddress(new STUNXorMappedAddressAttribute(remoteAddress.getIPAddress(), remoteAddress.getPort(), request.getTransactionId()));
		response.setMappedAddress(new STUNMappedAddressAttribute(remoteAddress.getIPAddress(), remoteAddress.getPort()));
		return response;
	}

	/**
	 * Sorts a datagram by the top two bits of its first byte. Masking with _requestBitmask keeps
	 * only those bits: 00 gives 0 and is parsed as STUN, 01 gives 64 and is treated as
	 * ChannelData, and anything else is ignored. Example: a first byte of 0x4A masks to 64. Empty
	 * datagrams are ignored.
	 */
	private void processBuffer(UdpSocket udpSocket, VirtualUdpSocket virtualUdpSocket, byte[] buffer, TransportAddress remoteAddress) throws Exception, STUNUnauthorizedException, STUNStaleNonceException, STUNAllocationMismatchException, STUNBadRequestException, STUNUnsupportedTransportProtocolException, STUNWrongCredentialsException
	{
		if (ArrayExtensions.getLength(buffer) > 0)
		{
			int leadingBits = buffer[0] & _requestBitmask;
			boolean isRequest = leadingBits == 0;
			boolean isChannelData = leadingBits == 64;
			if (isRequest)
			{
				STUNMessage request = STUNMessage.parseBytes(buffer);
				// Bytes that do not parse as a STUN message are dropped without a reply.
				if (request != null)
				{
					STUNMessage response = process(request, udpSocket, virtualUdpSocket, remoteAddress);
					if (response != null)
					{
						sendResponse(udpSocket, virtualUdpSocket, response, remoteAddress);
					}
				}
			}
			else if (isChannelData)
			{
				// A datagram shorter than the 4-byte header has no readable channel number or
				// length.
				if (ArrayExtensions.getLength(buffer) < 4)
				{
					return;
				}
				int channelNumber = Binary.fromBytes16(buffer, 0, false);
				int length = Binary.fromBytes16(buffer, 2, false);
				// The declared length must fit in the bytes after the header, and any trailing
				// bytes beyond it are ignored. Example: a 20-byte datagram accepts a length of at
				// most 16.
				if (length < 0 || length > ArrayExtensions.getLength(buffer) - 4)
				{
					if (Log.getIsWarnEnabled())
					{
						Log.warnFormat("Could not process channel {0} data for {1} - invalid length.", IntegerExtensions.toString(channelNumber), remoteAddress.toString());
					}
					return;
				}
				processChannelData(buffer, 4, length, channelNumber, remoteAddress);
			}
		}
	}

	/**
	 * Binds a channel number to a peer's full transport address on the client's allocation. After
	 * the nonce and authentication checks it requires XOR-PEER-ADDRESS and CHANNEL-NUMBER (400
	 * when missing), a number in range, a live allocation for this client address (437), and a
	 * matching username and realm (441).
	 */
	STUNChannelBindResponse processChannelBindRequest(STUNChannelBindRequest request, TransportAddress remoteAddress, Holder<byte[]> longTermKeyBytes) throws STUNUnauthorizedException, STUNStaleNonceException, STUNBadRequestException, STUNAllocationMismatchException, STUNWrongCredentialsException, Exception
	{
		checkNonce(request, remoteAddress, RelayOperation.ChannelBind);
		authenticate(request, remoteAddress, RelayOperation.ChannelBind, longTermKeyBytes);
		STUNXorPeerAddressAttribute xorPeerAddress = request.getXorPeerAddress();

		if (xorPeerAddress == null)
		{
			if (Log.getIsErrorEnabled())
			{
				Log.errorFormat("Could not process channel-bind request for {0} - no peer addresses.", remoteAddress.toString());
			}
			throw new STUNBadRequestException();
		}

		STUNChannelNumberAttribute channelNumber = request.getChannelNumber();
		if (channelNumber == null)
		{
			if (Log.getIsErrorEnabled())
			{
				Log.errorFormat("Could not process channel-bind request for {0} - no channel number.", remoteAddress.toString());
			}
			throw new STUNBadRequestException();
		}

		// Valid numbers run from 16384 through 32766 inclusive, so 16383 or 32767 gets 400 Bad
		// Request.
		if (channelNumber.getChannelNumber() < 16384 || channelNumber.getChannelNumber() > 32766)
		{
			if (Log.getIsErrorEnabled())
			{
				Log.errorFormat("Could not process channel-bind request for {0} - invalid channel number.", remoteAddress.toString());
			}
			throw new STUNBadRequestException();
		}

		TURNAllocation allocation = null;
		synchronized (_allocationsLock)
		{
			Holder<TURNAllocation> allocationHolder = new Holder<TURNAllocation>(allocation);
			boolean allocationFound = tryGetAllocation(remoteAddress, allocationHolder);
			allocation = allocationHolder.getValue();
			if (allocationFound == false)
			{
				if (Log.getIsErrorEnabled())
				{
					Log.errorFormat("Could not process channel-bind request for {0} - allocation does not exist (mismatch).", remoteAddress.toString());
				}
				throw new STUNAllocationMismatchException();
			}

			if (authorize(allocation, request) == false)
			{
				if (Log.getIsErrorEnabled())
				{
					Log.errorFormat("Could not process channel-bind request for {0} - authorization failed.", remoteAddress.toString());
				}
				throw new STUNWrongCredentialsException();
			}

			// The return value only picks the log message: a new binding is logged as added and a
			// repeated one as extended.
			if (allocation.addChannelBinding(new TransportAddress(xorPeerAddress.getIPAddress(), xorPeerAddress.getPort()), channelNumber.getChannelNumber()))
			{
				if (Log.getIsDebugEnabled())
				{
					Log.debugFormat("Adding {0}:{1} allocation channel binding for {2}.", xorPeerAddress.getIPAddress(), IntegerExtensions.toString(channelNumber.getChannelNumber()), remoteAddress.toString());
				}
			}
			else
			{
				if (Log.getIsDebugEnabled())
				{
					Log.debugFormat("Extending {0}:{1} allocation channel binding for {2}.", xorPeerAddress.getIPAddress(), IntegerExtensions.toString(channelNumber.getChannelNumber()), remoteAddress.toString());
				}
			}
		}

		return new STUNChannelBindResponse(request.getTransactionId(), true);
	}

	/**
	 * Forwards a ChannelData payload from the client to the peer bound to its channel number. Only
	 * length bytes starting at index are sent, so the header and any padding are left out. A
	 * missing allocation or channel only logs a warning, and nothing is sent back.
	 */
	private void processChannelData(byte[] data, int index, int length, int channelNumber, TransportAddress remoteAddress) throws Exception
	{
		TURNAllocation allocation = null;
		synchronized (_allocationsLock)
		{
			Holder<TURNAllocation> allocationHolder = new Holder<TURNAllocation>(allocation);
			boolean allocationFound = tryGetAllocation(remoteAddress, allocationHolder);
			allocation = allocationHolder.getValue();
			if (allocationFound == false)
			{
				allocation = null;
			}
		}

		if (allocation != null)
		{
			TransportAddress address = allocation.hasChannelBindingNumber(channelNumber);
			if (address != null)
			{
				Exception exception = null;
				Holder<Exception> exceptionHolder = new Holder<Exception>(exception);
				// sendData reports failure through its return value and the exception holder
				// rather than by throwing.
				boolean sent = ((TURNUdpAllocation)allocation).sendData(BitAssistant.subArray(data, index, length), address, exceptionHolder);
				exception = exceptionHolder.getValue();
				if (sent == false)
				{
					if (Log.getIsWarnEnabled())
					{
						Log.warnFormat("Could not send channel {0} ({1}) data for {2}. {3}", IntegerExtensions.toString(channelNumber), address.toString(), remoteAddress.toString(), exception.getMessage());
					}
				}
			}
			else if (Log.getIsWarnEnabled())
			{
				Log.warnFormat("Could not send channel {0} data for {1} - no channel binding.", IntegerExtensions.toString(channelNumber), remoteAddress.toString());
			}
		}
		else if (Log.getIsWarnEnabled())
		{
			Log.warnFormat("Could not send channel {0} data for {1} - no allocation.", IntegerExtensions.toString(channelNumber), remoteAddress.toString());
		}
	}

	/**
	 * Installs a permission for every XOR-PEER-ADDRESS in the request, keyed by IP only. At least
	 * one peer address is required (400), then the allocation must exist (437) and match the
	 * requester's username and realm (441).
	 */
	STUNCreatePermissionResponse processCreatePermissionRequest(STUNCreatePermissionRequest request, TransportAddress remoteAddress, Holder<byte[]> longTermKeyBytes) throws Exception
	{
		checkNonce(request, remoteAddress, RelayOperation.CreatePermission);
		authenticate(request, remoteAddress, RelayOperation.CreatePermission, longTermKeyBytes);

		ArrayList<STUNXorPeerAddressAttribute> peerAddresses = new ArrayList<STUNXorPeerAddressAttribute>();
		// Attributes are matched by exact class so that every repeated peer-address attribute is
		// collected, not only the single one a getter would return.
		for (STUNAttribute attribute : request.getAttributes())
		{
			if (Global.equals(attribute.getClass(), STUNXorPeerAddressAttribute.class))
			{
				peerAddresses.add((STUNXorPeerAddressAttribute)attribute);
			}
		}

		if (ArrayListExtensions.getCount(peerAddresses) == 0)
		{
			if (Log.getIsErrorEnabled())
			{
				Log.errorFormat("Could not process create-permission request for {0} - no peer addresses.", remoteAddress.toString());
			}
			throw new STUNBadRequestException();
		}

		TURNAllocation allocation = null;
		synchronized (_allocationsLock)
		{
			Holder<TURNAllocation> allocationHolder = new Holder<TURNAllocation>(allocation);
			boolean allocationFound = tryGetAllocation(remoteAddress, allocationHolder);
			allocation = allocationHolder.getValue();
			if (allocationFound == false)
			{
				if (Log.getIsErrorEnabled())
				{
					Log.errorFormat("Could not process create-permission request for {0} - allocation does not exist (mismatch).", remoteAddress.toString());
				}
				throw new STUNAllocationMismatchException();
			}

			if (authorize(allocation, request) == false)
			{
				if (Log.getIsErrorEnabled())
				{
					Log.errorFormat("Could not process create-permission request for {0} - authorization failed.", remoteAddress.toString());
				}
				throw new STUNWrongCredentialsException();
			}

			for (STUNXorPeerAddressAttribute peerAddressAttribute : peerAddresses)
			{
				if (allocation.addPermission(peerAddressAttribute.getIPAddress()))
				{
					if (Log.getIsDebugEnabled())
					{
						Log.debugFormat("Adding {0} allocation permission for {1}.", peerAddressAttribute.getIPAddress(), remoteAddress.toString());
					}
				}
				else
				{
					if (Log.getIsDebugEnabled())
					{
						Log.debugFormat("Extending {0} allocation permission for {1}.", peerAddressAttribute.getIPAddress(), remoteAddress.toString());
					}
				}
			}
		}

		return new STUNCreatePermissionResponse(request.getTransactionId(), true);
	}

	/**
	 * Replaces the nonce and schedules the next replacement an hour later, through a timer whose
	 * callback calls back into this method, so the replacements form a chain. _nonceTimer is
	 * reassigned each time, so stop() stops the latest timer.
	 */
	private void processNonce()
	{
		_nonce = generateNonce();

		// The nonce is logged only when stale-nonce checking uses it.
		if (Log.getIsInfoEnabled() && getStaleNonceSecurity())
		{
			Log.infoFormat("Nonce updated. ({0})", _nonce);
		}

		Server server = this;
		_nonceTimer = new TimeoutTimer(new SingleAction<Object>() { public void invoke(Object state)
{
try
{
	server.nonceTimerCallback(state);
}
catch (Exception exception)
{
}
}
}, null);
		try
		{
			_nonceTimer.start(60 * 60 * 1000); // 60 minutes
		}
		catch (Exception exception)
		{
			Log.error("Could not start nonce timer.", exception);
		}
	}

	/**
	 * A refresh with LIFETIME 0 deletes the allocation; any other value, or none, extends it by
	 * the clamped refresh lifetime. A refresh for an unknown allocation gets 437, and in the
	 * delete case no warning is logged first.
	 */
	STUNRefreshResponse processRefreshRequest(STUNRefreshRequest request, TransportAddress remoteAddress, Holder<byte[]> longTermKeyBytes) throws STUNUnauthorizedException, STUNStaleNonceException, STUNAllocationMismatchException, STUNWrongCredentialsException, Exception
	{
		checkNonce(request, remoteAddress, RelayOperation.Refresh);
		authenticate(request, remoteAddress, RelayOperation.Refresh, longTermKeyBytes);
		STUNLifetimeAttribute lifetime = request.getLifetime();
		boolean deallocate = lifetime != null && lifetime.getLifetime() == 0;

		TURNAllocation allocation = null;
		synchronized (_allocationsLock)
		{
			Holder<TURNAllocation> allocationHolder = new Holder<TURNAllocation>(allocation);
			boolean allocationFound = tryGetAllocation(remoteAddress, allocationHolder);
			allocation = allocationHolder.getValue();
			if (allocationFound == false)
			{
				if (deallocate == false && Log.getIsWarnEnabled())
				{
					Log.warnFormat("Could not process refresh request for {0} - allocation does not exist (mismatch).", remoteAddress.toString());
				}
				throw new STUNAllocationMismatchException();
			}

			if (authorize(allocation, request) == false)
			{
				if (Log.getIsErrorEnabled())
				{
					Log.errorFormat("Could not process refresh request for {0} - authorization failed.", remoteAddress.toString());
				}
				throw new STUNWrongCredentialsException();
			}

			if (deallocate)
			{
				if (Log.getIsDebugEnabled())
				{
					Log.debugFormat("Deallocating socket for {0} by request.", remoteAddress.toString());
				}
				removeAllocation(allocation);
			}
		}

		// Example: with forcing off and limits of 600 to 3600, a LIFETIME of 300 refreshes for 600
		// seconds and 5000 refreshes for 3600.
		if (deallocate == false)
		{
			int defaultRefreshLifetime = getDefaultRefreshLifetime();
			if (lifetime != null && getForceDefaultRefreshLifetime() == false)
			{
				defaultRefreshLifetime = MathAssistant.min(getMaxRefreshLifetime(), MathAssistant.max(getMinRefreshLifetime(), lifetime.getLifetime()));
			}
			if (Log.getIsDebugEnabled())
			{
				Log.debugFormat("Extending allocation expiration for {0} by {1} seconds.", remoteAddress.toString(), IntegerExtensions.toString(defaultRefreshLifetime));
			}
			allocation.refresh(defaultRefreshLifetime);
		}

		STUNRefreshResponse response = new STUNRefreshResponse(request.getTransactionId(), true);
		if (deallocate == false)
		{
			// Reports the lifetime granted after clamping, while a delete reports 0.
			response.setLifetime(new STUNLifetimeAttribute(allocation.getLastLifetime()));
		}
		else
		{
			response.setLifetime(new STUNLifetimeAttribute(0));
		}
		return response;
	}

	/**
	 * Relays a Send indication's data to the peer. XOR-PEER-ADDRESS and DATA must both be present
	 * and the peer's IP must have a permission; otherwise the data is dropped, at most with a
	 * warning. Returns the allocation, or null, for the after-send event.
	 */
	private TURNAllocation processSendIndication(STUNSendIndication indication, TransportAddress remoteAddress) throws Exception
	{
		TURNAllocation allocation = null;
		STUNXorPeerAddressAttribute xorPeerAddress = indication.getXorPeerAddress();
		STUNDataAttribute data = indication.getData();
		if (xorPeerAddress != null && data != null)
		{
			synchronized (_allocationsLock)
			{
				Holder<TURNAllocation> allocationHolder = new Holder<TURNAllocation>(allocation);
				boolean allocationFound = tryGetAllocation(remoteAddress, allocationHolder);
				allocation = allocationHolder.getValue();
				if (allocationFound == false)
				{
					allocation = null;
				}
			}

			if (allocation != null)
			{
				if (allocation.hasPermission(xorPeerAddress.getIPAddress()))
				{
					Exception exception = null;
					Holder<Exception> exceptionHolder = new Holder<Exception>(exception);
					boolean sent = ((TURNUdpAllocation)allocation).sendData(data.getData(), new TransportAddress(xorPeerAddress.getIPAddress(), xorPeerAddress.getPort()), exceptionHolder);
					exception = exceptionHolder.getValue();
					if (sent == false)
					{
						if (Log.getIsWarnEnabled())
						{
							Log.warnFormat("Could not send {0} data for {1}. {2}", xorPeerAddress.toString(), remoteAddress.toString(), exception.getMessage());
						}
					}
				}
				else
				{
					if (Log.getIsWarnEnabled())
					{
						Log.warnFormat("Could not send {0} data for {1} - no permission.", xorPeerAddress.toString(), remoteAddress.toString());
					}
				}
			}
			else
			{
				if (Log.getIsWarnEnabled())
				{
					Log.warnFormat("Could not send {0} data for {1} - no allocation.", xorPeerAddress.toString(), remoteAddress.toString());
				}
			}
		}
		return allocation;
	}

	/**
	 * Sets the event type and protocol on the args, then invokes the processed handlers. The
	 * handler chain is read into a local once, so a concurrent add or remove cannot change it
	 * between the null check and the call.
	 */
	void raiseAfterEvent(EventType eventType, ProtocolType protocolType, ServerEventArgs e)
	{
		e.setEventType(eventType);
		e.setProtocolType(protocolType);
		SingleAction<ServerEventArgs> requestProcessed = _requestProcessed;
		if (requestProcessed != null)
		{
			requestProcessed.invoke(e);
		}
	}

	/**
	 * Follows the same pattern for the received handlers. It returns false when a handler marked
	 * the args cancelled, and callers turn that into an error response.
	 */
	boolean raiseBeforeEvent(EventType eventType, ProtocolType protocolType, ServerEventArgs e)
	{
		e.setEventType(eventType);
		e.setProtocolType(protocolType);

		SingleAction<ServerEventArgs> requestReceived = _requestReceived;
		if (requestReceived != null)
		{
			requestReceived.invoke(e);
		}

		return e.getCancelled() == false;
	}

	/**
	 * Removes the map entry by the allocation's client address and closes the allocation. Java
	 * monitors are reentrant, so this can run inside code that already holds _allocationsLock,
	 * such as tryGetAllocation and onAllocationExpired. A close failure is ignored once the entry
	 * is gone.
	 */
	private void removeAllocation(TURNAllocation allocation)
	{
		synchronized (_allocationsLock)
		{
			HashMapExtensions.remove(_allocations, allocation.getClientAddress().toString());
			try
			{
				allocation.close();
			}
			catch (Exception exception)
			{
			}
		}
	}

	/**
	 * Keys are copied first because removeAllocation removes entries from the map, and removing
	 * entries while iterating its key set would fail.
	 */
	private void removeAllocations()
	{
		synchronized (_allocationsLock)
		{
			ArrayList<String> keys = new ArrayList<String>();
			for (String key : HashMapExtensions.getKeys(_allocations))
			{
				keys.add(key);
			}
			for (String key : keys)
			{
				removeAllocation(HashMapExtensions.getItem(_allocations).get(key));
			}
		}
	}

	public void removeRequestProcessed(SingleAction<ServerEventArgs> value)
	{
		_requestProcessed = Delegate.remove(_requestProcessed, value);
	}

	public void removeRequestReceived(SingleAction<ServerEventArgs> value)
	{
		_requestReceived = Delegate.remove(_requestReceived, value);
	}

	/**
	 * Closes every reserved socket, real and virtual, and ignores close failures; stop calls it.
	 * As in removeAllocations, the keys are copied before iterating.
	 */
	private void removeReservations()
	{
		synchronized (_reservationsLock)
		{
			ArrayList<String> keys = new ArrayList<String>();
			for (String key : HashMapExtensions.getKeys(_reservations))
			{
				keys.add(key);
			}
			for (String key : keys)
			{
				try
				{
					HashMapExtensions.getItem(_reservations).get(key).close();
				}
				catch (Exception exception)
				{
				}
			}

			keys = new ArrayList<String>();
			for (String key : HashMapExtensions.getKeys(_virtualReservations))
			{
				keys.add(key);
			}
			for (String key : keys)
			{
				try
				{
					HashMapExtensions.getItem(_virtualReservations).get(key).close();
				}
				catch (Exception exception)
				{
				}
			}
		}
	}

	/**
	 * Uses the same decimal-string key as addTcpConnection.
	 */
	void removeTcpConnection(long connectionId)
	{
		synchronized (_tcpConnectionsLock)
		{
			HashMapExtensions.remove(_tcpConnections, LongExtensions.toString(connectionId));
		}
	}

	/**
	 * Replies through the socket the request came in on, so the reply comes from the address the
	 * client sent to.
	 */
	private void sendResponse(UdpSocket udpSocket, VirtualUdpSocket virtualUdpSocket, STUNMessage response, TransportAddress remoteAddress) throws Exception
	{
		if (udpSocket != null)
		{
			udpSocket.send(response.getBytes(), remoteAddress.getIPAddress(), remoteAddress.getPort());
		}
		else
		{
			virtualUdpSocket.send(response.getBytes(), remoteAddress.getIPAddress(), remoteAddress.getPort());
		}
	}

	/**
	 * Clamps into the range from the minimum to the current maximum, so the maximum should be set
	 * first. Example: with a max of 3600, a value of 5000 is stored as 3600 and a value of 300 as
	 * 600.
	 */
	public void setDefaultAllocateLifetime(int value)
	{
		__defaultAllocateLifetime = MathAssistant.min(getMaxAllocateLifetime(), MathAssistant.max(getMinAllocateLifetime(), value));
	}

	public void setDefaultRefreshLifetime(int value)
	{
		__defaultRefreshLifetime = MathAssistant.min(getMaxRefreshLifetime(), MathAssistant.max(getMinRefreshLifetime(), value));
	}

	public void setForceDefaultAllocateLifetime(boolean value)
	{
		_forceDefaultAllocateLifetime = value;
	}

	public void setForceDefaultRefreshLifetime(boolean value)
	{
		_forceDefaultRefreshLifetime = value;
	}

	/**
	 * Never stores less than the 600-second minimum. Example: 100 is stored as 600.
	 */
	public void setMaxAllocateLifetime(int value)
	{
		__maxAllocateLifetime = MathAssistant.max(getMinAllocateLifetime(), value);
	}

	public void setMaxRefreshLifetime(int value)
	{
		__maxRefreshLifetime = MathAssistant.max(getMinRefreshLifetime(), value);
	}

	/** 
	 Sets a public IP address to return to clients. Use this when a 1:1 NAT is in the path.
	*/
	public void setPublicIPAddress(String value)
	{
		_publicIPAddress = value;
	}

	public void setRealm(String value)
	{
		_realm = value;
	}

	/**
	 * Accepts 1 through 65534. Both bounds are inclusive when ports are picked, and start rejects
	 * a minimum above the maximum.
	 */
	public void setRelayPortMax(int value) throws Exception
	{
		if (value <= 0 || value >= 65535)
		{
			throw new Exception("Value must be greater than 0 and less than 65,535.");
		}
		__relayPortMax = value;
	}

	public void setRelayPortMin(int value) throws Exception
	{
		if (value <= 0 || value >= 65535)
		{
			throw new Exception("Value must be greater than 0 and less than 65,535.");
		}
		__relayPortMin = value;
	}

	public void setStaleNonceSecurity(boolean value)
	{
		_staleNonceSecurity = value;
	}

	public void setVirtualAdapter(VirtualAdapter value)
	{
		_virtualAdapter = value;
	}

	/** 
	 Creates a new TURN server.
	*/
	public Server() throws Exception, STUNUnauthorizedException, STUNStaleNonceException, STUNAllocationMismatchException, STUNBadRequestException, STUNUnsupportedTransportProtocolException, STUNWrongCredentialsException, STUNConnectionAlreadyExistsException
	{
		this(false);
	}

	/** 
	 Creates a new TURN server.
	 @param tcpEnabled Indicates whether or not TCP should be enabled.
	*/
	public Server(boolean tcpEnabled) throws Exception, STUNUnauthorizedException, STUNStaleNonceException, STUNAllocationMismatchException, STUNBadRequestException, STUNUnsupportedTransportProtocolException, STUNWrongCredentialsException, STUNConnectionAlreadyExistsException
	{
		// Resets every field. _running stays false and _nonce stays null until start runs
		// processNonce.
		_udpSockets = null;
		_tcpSockets = null;
		_virtualUdpSockets = null;
		_virtualTcpSockets = null;
		_running = false;
		_nonce = null;
		_relayAuthenticate = null;
		__relayPortMin = 49152;
		__relayPortMax = 65535;
		__defaultAllocateLifetime = 600; // 10 minutes
		__maxAllocateLifetime = 3600; // 60 minutes
		__defaultRefreshLifetime = 600; // 10 minutes
		__maxRefreshLifetime = 3600; // 60 minutes
		_udpReceiveArgs = null;
		_tcpAcceptArgs = null;
		// 192 keeps the top two bits of a byte, and processBuffer compares the masked value with 0
		// and 64.
		_requestBitmask = BitAssistant.castByte(192);
		_allocations = new HashMap<String, TURNAllocation>();
		_allocationsLock = new Object();
		_reservations = new HashMap<String, UdpSocket>();
		_virtualReservations = new HashMap<String, VirtualUdpSocket>();
		_reservationsLock = new Object();
		_nextUdpPort = 0;
		_nextTcpPort = 0;
		_tcpConnections = new HashMap<String, TURNTcpConnection>();
		_tcpConnectionsLock = new Object();

		// TCP relaying is refused here, so on any instance that is constructed the TCP settings
		// and accept paths stay off.
		if (tcpEnabled)
		{
			throw new Exception("TCP relaying is currently unavailable.");
		}
		__tcpEnabled = tcpEnabled;

		setRealm(generateRealm());

		Server server = this;
		// The receive and accept handlers are created once and shared by all sockets through
		// lazily built args objects. Each handler swallows exceptions so that a failure on one
		// datagram or connection does not reach the socket's receive machinery.
		_udpReceiveSuccessEvent = new SingleAction<UdpReceiveSuccessArgs>() { public void invoke(UdpReceiveSuccessArgs e)
{
try
{
	server.udpReceiveSuccess(e);
}
catch (Exception exception)
{
}
}
};
		_udpReceiveFailureEvent = new SingleAction<UdpReceiveFailureArgs>() { public void invoke(UdpReceiveFailureArgs e)
{
try
{
	server.udpReceiveFailure(e);
}
catch (Exception exception)
{
}
}
};
		_udpReceiveCompleteEvent = new SingleAction<UdpReceiveCompleteArgs>() { public void invoke(UdpReceiveCompleteArgs e)
{
try
{
	server.udpReceiveComplete(e);
}
catch (Exception exception)
{
}
}
};
		_tcpAcceptSuccessEvent = new SingleAction<TcpAcceptSuccessArgs>() { public void invoke(TcpAcceptSuccessArgs e)
{
try
{
	server.tcpAcceptSuccess(e);
}
catch (Exception exception)
{
}
}
};
		_tcpAcceptFailureEvent = new SingleAction<TcpAcceptFailureArgs>() { public void invoke(TcpAcceptFailureArgs e)
{
try
{
	server.tcpAcceptFailure(e);
}
catch (Exception exception)
{
}
}
};
		_tcpAcceptCompleteEvent = new SingleAction<TcpAcceptCompleteArgs>() { public void invoke(TcpAcceptCompleteArgs e)
{
try
{
	server.tcpAcceptComplete(e);
}
catch (Exception exception)
{
}
}
};
	}

	/**
	 * Live allocations keyed by the client's transport address string. All access is done under
	 * _allocationsLock.
	 */
	private HashMap<String, TURNAllocation> _allocations;
	private Object _allocationsLock;
	/**
	 * These two locks are static, so every Server instance shares them even though each instance
	 * has its own port counters.
	 */
	private static Object _nextTcpPortLock = new Object();
	private static Object _nextUdpPortLock = new Object();
	private String _nonce;
	private TimeoutTimer _nonceTimer;
	private byte _requestBitmask;
	private SingleAction<ServerEventArgs> _requestProcessed;
	private SingleAction<ServerEventArgs> _requestReceived;
	/**
	 * Reserved relay sockets keyed by the Base64 text of their 8-byte reservation token.
	 * _virtualReservations holds the same kind of entries on a virtual adapter, and both maps are
	 * guarded by _reservationsLock.
	 */
	private HashMap<String, UdpSocket> _reservations;
	private Object _reservationsLock;
	/**
	 * Volatile because completion callbacks read it to decide whether to keep listening, while
	 * start and stop write it.
	 */
	private volatile boolean _running;
	private TcpSocket[] _tcpSockets;
	private HashMap<String, TURNTcpConnection> _tcpConnections;
	private Object _tcpConnectionsLock;
	/**
	 * The next relay port to try. A value of 0 means unset, so the first allocation starts at the
	 * range minimum.
	 */
	private int _nextTcpPort;
	private int _nextUdpPort;
	/**
	 * Null until start runs without a virtual adapter. Whether it is null is how the rest of the
	 * code tells real-socket mode from virtual mode.
	 */
	private UdpSocket[] _udpSockets = null;
	private VirtualUdpSocket[] _virtualUdpSockets;
	private VirtualTcpSocket[] _virtualTcpSockets;
	private HashMap<String, VirtualUdpSocket> _virtualReservations;

	/** 
	 Starts the TURN/STUN server on port 3478.
	 @param ipAddresses An array of local IP addresses to listen on.
	*/
	public void start(String[] ipAddresses) throws Exception
	{
		start(ipAddresses, 3478);
	}

	/** 
	 Starts the TURN/STUN server.
	 @param ipAddress The local IP address to listen on.
	 @param port The port to listen on.
	*/
	public void start(String ipAddress, int port) throws Exception
	{
		start(new String[] { ipAddress }, port);
	}

	/** 
	 Start the TURN/STUN server.
	 @param ipAddresses An array of local IP addresses to listen on.
	 @param port The port to listen on.
	*/
	public void start(String[] ipAddresses, int port) throws Exception
	{
		// A second call to start is logged and ignored.
		if (_running)
		{
			Log.info("IceLink server is already started.");
			return;
		}

		if (getRelayPortMin() > getRelayPortMax())
		{
			throw new Exception("RelayPortMin cannot be greater than RelayPortMax.");
		}

		_running = true;

		// Warns when every listen address is private, because clients would then learn only
		// private addresses. When a public IP is set, the warning becomes an informational note.
		boolean allPrivate = true;
		for (String ipAddress : ipAddresses)
		{
			allPrivate = allPrivate && TransportAddress.isPrivate(ipAddress);
		}
		if (allPrivate)
		{
			if (fm.StringExtensions.isNullOrEmpty(getPublicIPAddress()))
			{
				Log.warn("IceLink server is starting, but only private IP addresses were found for listening. STUN (and TURN) may not function as expected.");
			}
			else
			{
				Log.info("IceLink server is starting, and only private IP addresses were found for listening, but a public IP address was specified. A 1:1 NAT must be in place for STUN (and TURN) to function.");
			}
		}

		// Without a virtual adapter, one UDP socket is bound for each address, and an address that
		// fails is logged and skipped. With an adapter, a single virtual socket is bound on the
		// adapter's IP and the given addresses are not used.
		if (getVirtualAdapter() == null)
		{
			ArrayList<UdpSocket> udpSockets = new ArrayList<UdpSocket>();
			for (String ipAddress : ipAddresses)
			{
				try
				{
					udpSockets.add(createUdpSocket(ipAddress, port));
				}
				catch (Exception exception)
				{
					Log.error(fm.StringExtensions.format("Could not create UDP socket on {0}:{1}", ipAddress, IntegerExtensions.toString(port)), exception);
				}
			}
			if (ArrayListExtensions.getCount(udpSockets) == 0)
			{
				Log.fatal("Could not create any UDP sockets.");
			}
			// When every bind failed this is an empty array; being non-null, it still marks
			// real-socket mode.
			_udpSockets = udpSockets.toArray(new UdpSocket[0]);

			if (__tcpEnabled)
			{
				ArrayList<TcpSocket> tcpSockets = new ArrayList<TcpSocket>();
				for (String ipAddress : ipAddresses)
				{
					try
					{
						tcpSockets.add(createTcpSocket(ipAddress, port));
					}
					catch (Exception exception)
					{
						Log.error(fm.StringExtensions.format("Could not create TCP socket on {0}:{1}", ipAddress, IntegerExtensions.toString(port)), exception);
					}
				}
				if (ArrayListExtensions.getCount(tcpSockets) == 0)
				{
					Log.fatal("Could not create any TCP sockets.");
				}
				_tcpSockets = tcpSockets.toArray(new TcpSocket[0]);
			}
			else
			{
				// An empty array rather than null keeps TCP off while leaving the real-socket mode
				// checks intact.
				_tcpSockets = new TcpSocket[0];
			}
		}
		else
		{
			_virtualUdpSockets = new VirtualUdpSocket[] { createVirtualUdpSocket(port) };

			if (__tcpEnabled)
			{
				_virtualTcpSockets = new VirtualTcpSocket[] { createVirtualTcpSocket(port) };
			}
			else
			{
				_virtualTcpSockets = new VirtualTcpSocket[0];
			}
		}

		// The nonce is created before any receive loop starts, so the first 401 or 438 already
		// carries a nonce.
		processNonce();

		if (_udpSockets != null)
		{
			for (UdpSocket socket : _udpSockets)
			{
				// doUdpReceive returns when its synchronous loop ends, so each socket in turn gets
				// its loop started and its address logged.
				doUdpReceive(socket, null);

				if (Log.getIsInfoEnabled())
				{
					if (TransportAddress.isAny(socket.getLocalIPAddress()))
					{
						Log.infoFormat("IceLink server started on UDP port {0}.", IntegerExtensions.toString(socket.getLocalPort()));
					}
					else
					{
						Log.infoFormat("IceLink server started on UDP address {0}:{1}.", socket.getLocalIPAddress(), IntegerExtensions.toString(socket.getLocalPort()));
					}
				}
			}
		}
		else if (_virtualUdpSockets != null)
		{
			for (VirtualUdpSocket virtualSocket : _virtualUdpSockets)
			{
				doUdpReceive(null, virtualSocket);

				if (Log.getIsInfoEnabled())
				{
					if (TransportAddress.isAny(virtualSocket.getLocalIPAddress()))
					{
						Log.infoFormat("IceLink server started on virtual UDP port {0}.", IntegerExtensions.toString(virtualSocket.getLocalPort()));
					}
					else
					{
						Log.infoFormat("IceLink server started on virtual UDP address {0}:{1}.", virtualSocket.getLocalIPAddress(), IntegerExtensions.toString(virtualSocket.getLocalPort()));
					}
				}
			}
		}

		if (__tcpEnabled)
		{
			if (_tcpSockets != null)
			{
				for (TcpSocket tcpSocket : _tcpSockets)
				{
					doTcpAccept(tcpSocket, null);

					if (Log.getIsInfoEnabled())
					{
						if (TransportAddress.isAny(tcpSocket.getLocalIPAddress()))
						{
							Log.infoFormat("IceLink server started on TCP port {0}.", IntegerExtensions.toString(tcpSocket.getLocalPort()));
						}
						else
						{
							Log.infoFormat("IceLink server started on TCP address {0}:{1}.", tcpSocket.getLocalIPAddress(), IntegerExtensions.toString(tcpSocket.getLocalPort()));
						}
					}
				}
			}
			else if (_virtualTcpSockets != null)
			{
				for (VirtualTcpSocket virtualTcpSocket : _virtualTcpSockets)
				{
					doTcpAccept(null, virtualTcpSocket);

					if (Log.getIsInfoEnabled())
					{
						if (TransportAddress.isAny(virtualTcpSocket.getLocalIPAddress()))
						{
							Log.infoFormat("IceLink server started on virtual TCP port {0}.", IntegerExtensions.toString(virtualTcpSocket.getLocalPort()));
						}
						else
						{
							Log.infoFormat("IceLink server started on virtual TCP address {0}:{1}.", virtualTcpSocket.getLocalIPAddress(), IntegerExtensions.toString(virtualTcpSocket.getLocalPort()));
						}
					}
				}
			}
		}
	}

	/** 
	 Starts the TURN/STUN server.
	 @param port The port to listen on.
	*/
	public void start(int port) throws Exception
	{
		// Listens on every address LocalNetwork returns. Finding none is an error rather than a
		// start with nothing bound.
		String[] iPAddresses = LocalNetwork.getIPAddresses(false, true);
		if (iPAddresses == null || ArrayExtensions.getLength(iPAddresses) == 0)
		{
			throw new Exception("Local IP address could not be determined.");
		}
		start(iPAddresses, port);
	}

	/** 
	 Starts the TURN/STUN server on port 3478.
	*/
	public void start() throws Exception
	{
		start(3478);
	}

	/** 
	 Starts the TURN/STUN server on port 3478.
	 @param ipAddress The local IP address to listen on.
	*/
	public void start(String ipAddress) throws Exception
	{
		start(new String[] { ipAddress });
	}

	/** 
	 Stops the TURN/STUN server.
	*/
	public void stop()
	{
		if (_running == false)
		{
			Log.info("IceLink server is already stopped.");
			return;
		}
		// Cleared before anything is closed, so completion callbacks fired by the closing sockets
		// do not start new receives or accepts.
		_running = false;

		if (Log.getIsInfoEnabled())
		{
			Log.infoFormat("IceLink server shutting down.");
		}

		// Stops the pending nonce replacement, which ends the timer chain.
		_nonceTimer.stop();

		if (_udpSockets != null)
		{
			for (UdpSocket socket : _udpSockets)
			{
				socket.close();
			}
		}
		else if (_virtualUdpSockets != null)
		{
			for (VirtualUdpSocket virtualSocket : _virtualUdpSockets)
			{
				virtualSocket.close();
			}
		}

		if (__tcpEnabled)
		{
			if (_tcpSockets != null)
			{
				for (TcpSocket tcpSocket : _tcpSockets)
				{
					tcpSocket.close();
				}
			}
			else if (_virtualTcpSockets != null)
			{
				for (VirtualTcpSocket virtualTcpSocket : _virtualTcpSockets)
				{
					virtualTcpSocket.close();
				}
			}
		}

		// Reserved sockets and allocations are closed after the listening sockets.
		removeReservations();
		removeAllocations();
	}

	private TcpAcceptArgs _tcpAcceptArgs;
	private SingleAction<TcpAcceptCompleteArgs> _tcpAcceptCompleteEvent;
	private SingleAction<TcpAcceptFailureArgs> _tcpAcceptFailureEvent;
	private SingleAction<TcpAcceptSuccessArgs> _tcpAcceptSuccessEvent;

	/**
	 * Starts one asynchronous accept using a lazily created args object shared by all listening
	 * TCP sockets. If starting it throws, the listening socket is closed, and doTcpAccept then
	 * ends its chain.
	 */
	private void tcpAccept(TcpSocket tcpSocket, VirtualTcpSocket virtualTcpSocket)
	{
		try
		{
			if (_tcpAcceptArgs == null)
			{
				TcpAcceptArgs args = new TcpAcceptArgs(null);
				args.setOnSuccess(_tcpAcceptSuccessEvent);
				args.setOnFailure(_tcpAcceptFailureEvent);
				args.setOnComplete(_tcpAcceptCompleteEvent);
				_tcpAcceptArgs = args;
			}
			if (tcpSocket != null)
			{
				tcpSocket.acceptAsync(_tcpAcceptArgs);
			}
			else
			{
				virtualTcpSocket.acceptAsync(_tcpAcceptArgs);
			}
		}
		catch (Exception exception)
		{
			if (Log.getIsDebugEnabled())
			{
				Log.debug(fm.StringExtensions.format("Could not accept on server TCP socket. {0}", exception.getMessage()));
			}
			if (tcpSocket != null)
			{
				tcpSocket.close();
			}
			else
			{
				virtualTcpSocket.close();
			}
		}
	}

	/**
	 * Keeps the accept chain going on the socket that completed, but only while the server runs.
	 */
	private void tcpAcceptComplete(TcpAcceptCompleteArgs e)
	{
		if (_running)
		{
			doTcpAccept(e.getSocket(), TcpOutputArgsExtensions.getVirtualSocket(e));
		}
	}

	private void tcpAcceptFailure(TcpAcceptFailureArgs e)
	{
	}

	/**
	 * Each accepted socket is handed to a new TURNTcpConnection together with this server.
	 * Exceptions from its constructor are swallowed, so one bad connection does not stop
	 * accepting.
	 */
	private void tcpAcceptSuccess(TcpAcceptSuccessArgs e) throws Exception, STUNBadRequestException, STUNUnauthorizedException, STUNStaleNonceException, STUNAllocationMismatchException, STUNUnsupportedTransportProtocolException, STUNWrongCredentialsException, STUNConnectionAlreadyExistsException
	{
		try
		{
			new TURNTcpConnection(this, e.getAcceptSocket(), TcpAcceptSuccessArgsExtensions.getVirtualAcceptSocket(e));
		}
		catch (Exception exception)
		{
		}
	}

	/**
	 * Takes the next TCP port round-robin from the relay range under the static lock, then tries
	 * to bind it. Example: after port 65535 is used the counter is 65536, which is above the max,
	 * so the next port is 49152.
	 */
	private boolean tryAllocateTcpSocket(TransportAddress localAddress, TransportAddress remoteAddress, Holder<TcpSocket> socket, Holder<VirtualTcpSocket> virtualSocket) throws Exception
	{
		int port = 0;
		synchronized (_nextTcpPortLock)
		{
			if (_nextTcpPort == 0)
			{
				_nextTcpPort = getRelayPortMin();
			}
			if (_nextTcpPort > getRelayPortMax())
			{
				_nextTcpPort = getRelayPortMin();
			}
			port = _nextTcpPort;
			_nextTcpPort++;
		}
		createTcpSocket(localAddress.getIPAddress(), port, socket, virtualSocket);
		if (socket.getValue() != null || virtualSocket.getValue() != null)
		{
			if (Log.getIsDebugEnabled())
			{
				Log.debugFormat("TCP socket allocated on port {0} for {1}.", IntegerExtensions.toString(port), remoteAddress.toString());
			}
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Picks the next UDP relay port round-robin and tries to bind it. With EVEN-PORT, an odd
	 * counter is first raised by one: a counter of 49153 gives port 49154 and leaves the counter
	 * at 49155. The wrap check runs after that increase, so the port never goes past the max.
	 */
	private boolean tryAllocateUdpSocket(TransportAddress localAddress, STUNEvenPortAttribute evenPort, TransportAddress remoteAddress, Holder<UdpSocket> socket, Holder<VirtualUdpSocket> virtualSocket, Holder<byte[]> reservation) throws Exception
	{
		int port = 0;
		synchronized (_nextUdpPortLock)
		{
			if (_nextUdpPort == 0)
			{
				_nextUdpPort = getRelayPortMin();
			}
			if (evenPort != null)
			{
				if (_nextUdpPort % 2 != 0)
				{
					_nextUdpPort++;
				}
			}
			if (_nextUdpPort > getRelayPortMax())
			{
				_nextUdpPort = getRelayPortMin();
			}
			port = _nextUdpPort;
			_nextUdpPort++;
		}
		createUdpSocket(localAddress.getIPAddress(), port, socket, virtualSocket);
		if (socket.getValue() != null || virtualSocket.getValue() != null)
		{
			if (Log.getIsDebugEnabled())
			{
				Log.debugFormat("UDP socket allocated on port {0} for {1}.", IntegerExtensions.toString(port), remoteAddress.toString());
			}

			// When the client also asks to reserve the next higher port, success also depends on
			// binding port + 1. If that bind fails, the whole try fails and allocateUdpSocket
			// moves on to another port.
			if (evenPort != null && evenPort._reserveNextHigher)
			{
				boolean reserved = tryAllocateUdpSocketReservation(localAddress, remoteAddress, port + 1, socket.getValue(), virtualSocket.getValue(), reservation);
				return reserved;
			}
			else
			{
				reservation.setValue(null);
				return true;
			}
		}
		else
		{
			reservation.setValue(null);
			return false;
		}
	}

	/**
	 * Binds port + 1 and holds it under a new random 8-byte token. The token's Base64 text is the
	 * map key and the timer state, and processAllocateRequest looks it up when a client sends
	 * RESERVATION-TOKEN. The reservation expires after 30 seconds unless an allocate claims it
	 * first.
	 */
	private boolean tryAllocateUdpSocketReservation(TransportAddress localAddress, TransportAddress remoteAddress, int port, UdpSocket socket, VirtualUdpSocket virtualSocket, Holder<byte[]> reservation) throws Exception
	{
		UdpSocket reservedSocket = null;
		VirtualUdpSocket reservedVirtualSocket = null;
		Holder<UdpSocket> socketHolder = new Holder<UdpSocket>(reservedSocket);
		Holder<VirtualUdpSocket> virtualSocketHolder = new Holder<VirtualUdpSocket>(reservedVirtualSocket);
		createUdpSocket(localAddress.getIPAddress(), port, socketHolder, virtualSocketHolder);
		reservedSocket = socketHolder.getValue();
		reservedVirtualSocket = virtualSocketHolder.getValue();
		// On failure the primary socket, which is already bound, is closed, so the two ports of
		// the pair are released together.
		if (reservedSocket == null && reservedVirtualSocket == null)
		{
			try
			{
				if (_udpSockets != null)
				{
					socket.close();
				}
				else
				{
					virtualSocket.close();
				}
			}
			catch (Exception exception)
			{
			}

			reservation.setValue(null);
			return false;
		}
		else
		{
			reservation.setValue(new byte[8]);
			LockedRandomizer.nextBytes(reservation.getValue());

			String state = Convert.toBase64String(reservation.getValue());
			if (Log.getIsDebugEnabled())
			{
				Log.debugFormat("UDP socket reservation {0} created on port {1} for {2}.", state, IntegerExtensions.toString(port), remoteAddress.toString());
			}
			synchronized (_reservationsLock)
			{
				if (_udpSockets != null)
				{
					HashMapExtensions.getItem(_reservations).put(state, reservedSocket);
				}
				else
				{
					HashMapExtensions.getItem(_virtualReservations).put(state, reservedVirtualSocket);
				}
			}

			Server server = this;
			new TimeoutTimer(new SingleAction<Object>() { public void invoke(Object state)
{
try
{
	server.expireReservedUdpSocket(state);
}
catch (Exception exception)
{
}
}
}, state).start(30 * 1000); // 30 seconds

			return true;
		}
	}

	/**
	 * Asks the relay callback for the user's credentials and checks MESSAGE-INTEGRITY against
	 * them. A returned password is turned into the long-term key from username, realm and
	 * password; otherwise the callback's key bytes are used as they are. Missing attributes, no
	 * callback, or a null result all fail, with longTermKeyBytes set to null.
	 */
	boolean tryAuthenticate(STUNMessage request, RelayOperation operation, BooleanHolder missingCredentials, Holder<byte[]> longTermKeyBytes)
	{
		STUNUsernameAttribute username = request.getUsername();
		STUNRealmAttribute realm = request.getRealm();
		STUNMessageIntegrityAttribute messageIntegrity = request.getMessageIntegrity();

		if (username == null || realm == null || messageIntegrity == null)
		{
			missingCredentials.setValue(true);
			longTermKeyBytes.setValue(null);
			return false;
		}

		missingCredentials.setValue(false);

		SingleFunction<RelayAuthenticateArgs, RelayAuthenticateResult> relayAuthenticate = _relayAuthenticate;
		if (relayAuthenticate != null)
		{
			RelayAuthenticateArgs relayArgs = new RelayAuthenticateArgs(username.getValue(), realm.getValue(), operation);
			RelayAuthenticateResult result = relayAuthenticate.invoke(relayArgs);
			if (result == null)
			{
				longTermKeyBytes.setValue(null);
				return false;
			}
			if (result.getPassword() != null)
			{
				longTermKeyBytes.setValue(STUN.createLongTermKey(username.getValue(), realm.getValue(), result.getPassword()));
			}
			else
			{
				longTermKeyBytes.setValue(result.getLongTermKeyBytes());
			}
			// The key stays in the holder even when validation fails; authenticate throws in that
			// case, so the key is used only after success.
			return messageIntegrity.isValid(longTermKeyBytes.getValue());
		}
		else
		{
			longTermKeyBytes.setValue(null);
			return false;
		}
	}

	/**
	 * Looks up an allocation and removes it if it has expired, so callers never get an expired
	 * allocation back. Expiry is therefore applied on lookup as well as through the allocation's
	 * own expiry callback.
	 */
	private boolean tryGetAllocation(TransportAddress remoteAddress, Holder<TURNAllocation> allocation)
	{
		allocation.setValue(null);

		synchronized (_allocationsLock)
		{
			boolean found = HashMapExtensions.tryGetValue(_allocations, remoteAddress.toString(), allocation);
			if (found)
			{
				if (allocation.getValue().getIsExpired())
				{
					removeAllocation(allocation.getValue());
					if (Log.getIsWarnEnabled())
					{
						Log.warnFormat("Socket allocation for {0} has expired and been removed.", remoteAddress.toString());
					}
					allocation.setValue(null);
					return false;
				}
				else
				{
					return true;
				}
			}
			else
			{
				return false;
			}
		}
	}

	/**
	 * Reads the connection map under its lock, using the same decimal-string key as
	 * addTcpConnection.
	 */
	boolean tryGetTcpConnection(long connectionId, Holder<TURNTcpConnection> connection)
	{
		boolean found;
		synchronized (_tcpConnectionsLock)
		{
			found = HashMapExtensions.tryGetValue(_tcpConnections, LongExtensions.toString(connectionId), connection);
		}
		return found;
	}

	private SingleAction<UdpReceiveSuccessArgs> _udpReceiveSuccessEvent;
	private SingleAction<UdpReceiveFailureArgs> _udpReceiveFailureEvent;
	private SingleAction<UdpReceiveCompleteArgs> _udpReceiveCompleteEvent;
	/**
	 * Runs one receive. On a real socket, when receiveAsync returns true, the result comes back
	 * through the holders; this method then invokes the success or failure handler itself and
	 * returns true, so doUdpReceive loops. A false result, and every virtual receive, returns
	 * false and leaves further receiving to udpReceiveComplete. Any exception closes the socket,
	 * which ends its loop.
	 */
	private boolean udpReceive(UdpSocket udpSocket, VirtualUdpSocket virtualUdpSocket)
	{
		try
		{
			if (_udpReceiveArgs == null)
			{
				UdpReceiveArgs args = new UdpReceiveArgs(null);
				args.setOnSuccess(_udpReceiveSuccessEvent);
				args.setOnFailure(_udpReceiveFailureEvent);
				args.setOnComplete(_udpReceiveCompleteEvent);
				_udpReceiveArgs = args;
			}

			UdpReceiveSuccessArgs receiveSuccessArgs = null;
			UdpReceiveFailureArgs receiveFailureArgs = null;
			UdpReceiveCompleteArgs receiveCompleteArgs = null;
			boolean received;
			if (udpSocket != null)
			{
				Holder<UdpReceiveSuccessArgs> successHolder = new Holder<UdpReceiveSuccessArgs>(receiveSuccessArgs);
				Holder<UdpReceiveFailureArgs> failureHolder = new Holder<UdpReceiveFailureArgs>(receiveFailureArgs);
				Holder<UdpReceiveCompleteArgs> completeHolder = new Holder<UdpReceiveCompleteArgs>(receiveCompleteArgs);
				received = udpSocket.receiveAsync(_udpReceiveArgs, successHolder, failureHolder, completeHolder);
				receiveSuccessArgs = successHolder.getValue();
				receiveFailureArgs = failureHolder.getValue();
				receiveCompleteArgs = completeHolder.getValue();
				if (received == false)
				{
					return false;
				}
				else
				{
					if (receiveSuccessArgs != null)
					{
						_udpReceiveSuccessEvent.invoke(receiveSuccessArgs);
						return true;
					}
					else
					{
						_udpReceiveFailureEvent.invoke(receiveFailureArgs);
						return true;
					}
				}
			}
			else
			{
				virtualUdpSocket.receiveAsync(_udpReceiveArgs);
				return false;
			}
		}
		catch (Exception exception)
		{
			if (Log.getIsDebugEnabled())
			{
				Log.debug(fm.StringExtensions.format("Could not receive on server UDP socket. {0}", exception.getMessage()));
			}
			if (udpSocket != null)
			{
				udpSocket.close();
			}
			else
			{
				virtualUdpSocket.close();
			}
			return false;
		}
	}

	private UdpReceiveArgs _udpReceiveArgs;
	/**
	 * Restarts the receive loop on the socket that finished, but only while the server runs, so
	 * after stop the chain ends here.
	 */
	private void udpReceiveComplete(UdpReceiveCompleteArgs e)
	{
		if (_running)
		{
			doUdpReceive(e.getSocket(), VirtualUdpSocketExtensions.getVirtualSocket(e));
		}
	}

	private void udpReceiveFailure(UdpReceiveFailureArgs e)
	{
	}

	/**
	 * The datagram's source becomes the remote address, which serves both as the allocation key
	 * and as the reply target. Any exception from processing a single datagram is swallowed here.
	 */
	private void udpReceiveSuccess(UdpReceiveSuccessArgs e) throws Exception, STUNUnauthorizedException, STUNStaleNonceException, STUNAllocationMismatchException, STUNBadRequestException, STUNUnsupportedTransportProtocolException, STUNWrongCredentialsException
	{
		try
		{
			processBuffer(e.getSocket(), VirtualUdpSocketExtensions.getVirtualSocket(e), e.getBuffer(), new TransportAddress(e.getRemoteIPAddress(), e.getRemotePort()));
		}
		catch (Exception exception)
		{
		}
	}
}
