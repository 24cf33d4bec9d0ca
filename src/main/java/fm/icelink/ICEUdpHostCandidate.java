package fm.icelink;

import fm.UdpSocket;

/**
 * A host candidate: a UDP socket (real or virtual) bound on a local address. A local one owns
 * the message broker of its socket; every candidate based on it sends through that broker, and
 * everything the broker receives is handed to the component.
 */
class ICEUdpHostCandidate extends ICEUdpCandidate
{
	private UdpSocket _socket;
	private VirtualUdpSocket _virtualSocket;
	private ICEUdpMessageBroker _messageBroker;
	private long _adapterSpeed;
	private String _mask;
	/**
	 * 65535 is the highest 16-bit local preference. Lower it with setLocalPreference to rank this
	 * interface behind others.
	 */
	private int _localPreference = 65535;

	/**
	 * Creates a local host candidate on a bound socket and starts its broker; ICEMediaStream
	 * starts listening once the candidate is in its component.
	 */
	public ICEUdpHostCandidate(UdpSocket socket, VirtualUdpSocket virtualSocket, int componentId, String sdpMediaType, int mediaStreamIndex, long adapterSpeed, String mask, StreamProtocol protocol) throws Exception
	{
		// Address and port come from the real socket when one is given, otherwise from the virtual
		// one. With both null this throws NullPointerException.
		super(TransportAddress.sanitizeIPAddress((socket != null) ? socket.getLocalIPAddress() : virtualSocket.getLocalIPAddress()), (socket != null) ? socket.getLocalPort() : virtualSocket.getLocalPort(), componentId, sdpMediaType, mediaStreamIndex, null);
		_socket = socket;
		_virtualSocket = virtualSocket;
		_adapterSpeed = adapterSpeed;
		_mask = mask;
		setFoundation(createFoundation(SDPCandidateType.getHost(), getIPAddress(), null));

		// Captured so the broker callbacks reach the component the candidate is in when the
		// message arrives.
		final ICEUdpHostCandidate host = this;
		_messageBroker = new ICEUdpMessageBroker(socket, virtualSocket, protocol);
		_messageBroker.setOnData((data, address, relayed, discarded) ->
		{
			// Anything received before the candidate joins a component is dropped.
			ICEComponent component = host.getComponent();
			if (component != null)
			{
				component.processData(host, data, address, relayed);
			}
		});
		_messageBroker.setOnSTUNRequest((request, address, relayed, discarded) ->
		{
			ICEComponent component = host.getComponent();
			if (component != null)
			{
				component.processSTUNRequest(host, request, address, relayed);
			}
		});
		_messageBroker.setOnSTUNResponse((response, address, relayed, discarded) ->
		{
			ICEComponent component = host.getComponent();
			if (component != null)
			{
				component.processSTUNResponse();
			}
		});
		_messageBroker.setOnSendRequest(args -> { });
		_messageBroker.setOnSendResponse(args -> { });
		// Started last, so that every handler is set before the first message is read.
		_messageBroker.start();
	}

	/**
	 * Creates a remote host candidate.
	 */
	public ICEUdpHostCandidate(String ipAddress, int port, int componentId, String sdpMediaType, int mediaStreamIndex)
	{
		super(ipAddress, port, componentId, sdpMediaType, mediaStreamIndex, null);
	}

	@Override
	String getSdpCandidateType()
	{
		return SDPCandidateType.getHost();
	}

	@Override
	int getTypePreference()
	{
		// 126 ranks host above peer-reflexive 110, server-reflexive 100 and relayed 0.
		return 126;
	}

	public long getAdapterSpeed()
	{
		return _adapterSpeed;
	}

	public String getMask()
	{
		return _mask;
	}

	@Override
	public int getLocalPreference()
	{
		return _localPreference;
	}

	public void setLocalPreference(int localPreference)
	{
		_localPreference = localPreference;
	}

	@Override
	public ICEUdpMessageBroker getMessageBroker()
	{
		return _messageBroker;
	}

	@Override
	void sendRequest(ICESendRequestArgs sendRequestArgs) throws Exception
	{
		_messageBroker.sendRequest(sendRequestArgs);
	}

	@Override
	int sendData(byte[] data, TransportAddress address) throws Exception
	{
		// A null relay sends straight to the address. A relayed candidate passes its server here
		// instead.
		return _messageBroker.sendData(data, address, null);
	}

	/**
	 * Stops the broker and closes the socket.
	 */
	@Override
	void close()
	{
		// The broker stops before its socket closes. Each part is checked because a remote
		// candidate holds none of them.
		if (_messageBroker != null)
		{
			_messageBroker.stop();
		}
		if (_socket != null)
		{
			_socket.close();
		}
		if (_virtualSocket != null)
		{
			_virtualSocket.close();
		}
	}
}
