package fm.icelink;

/**
 * A UDP candidate. A local one sends through its base, the local candidate that owns the socket
 * (a host candidate directly, a relayed candidate through its TURN allocation); host candidates
 * are their own base.
 */
abstract class ICEUdpCandidate extends ICECandidate
{
	private ICEUdpCandidate _baseCandidate;

	protected ICEUdpCandidate(String ipAddress, int port, int componentId, String sdpMediaType, int mediaStreamIndex, ICEUdpCandidate baseCandidate)
	{
		super(ipAddress, port, componentId, sdpMediaType, mediaStreamIndex);
		_baseCandidate = baseCandidate;
	}

	@Override
	ICECandidate getBaseCandidate()
	{
		// A null base marks a host or remote candidate, and either one is its own base.
		return (_baseCandidate == null) ? this : _baseCandidate;
	}

	@Override
	int getLocalPreference()
	{
		// A derived candidate takes its base's local preference, so it ranks with its interface.
		return (_baseCandidate == null) ? super.getLocalPreference() : _baseCandidate.getLocalPreference();
	}

	/**
	 * The broker of the socket this candidate uses.
	 */
	public ICEUdpMessageBroker getMessageBroker()
	{
		// This needs a base. A remote candidate has none and throws NullPointerException here;
		// host candidates override it.
		return _baseCandidate.getMessageBroker();
	}

	/**
	 * Sends a STUN request from this candidate; the broker retransmits it.
	 */
	void sendRequest(ICESendRequestArgs sendRequestArgs) throws Exception
	{
		_baseCandidate.sendRequest(sendRequestArgs);
	}

	/**
	 * Sends data from this candidate. Returns the byte count, or -1 when the socket is closed.
	 */
	int sendData(byte[] data, TransportAddress address) throws Exception
	{
		return _baseCandidate.sendData(data, address);
	}

	/**
	 * Releases what this candidate holds; only host and relayed candidates hold anything.
	 */
	void close()
	{
	}
}
