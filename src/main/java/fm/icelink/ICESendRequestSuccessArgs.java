package fm.icelink;

/**
 * Raised when a valid response to a STUN request arrived.
 */
public class ICESendRequestSuccessArgs extends ICESendRequestCompleteArgs
{
	/**
	 * The response that ended the request.
	 */
	private STUNMessage _response;
	private TransportAddress _remoteAddress;
	/**
	 * False when the response came directly.
	 */
	private boolean _relayed;
	/**
	 * 0 when nothing was dropped.
	 */
	private int _discardedPacketCount;

	public STUNMessage getResponse()
	{
		return _response;
	}

	public void setResponse(STUNMessage value)
	{
		_response = value;
	}

	/**
	 * Where the response came from; the peer, not the relay, if it was relayed.
	 */
	public TransportAddress getRemoteAddress()
	{
		return _remoteAddress;
	}

	public void setRemoteAddress(TransportAddress value)
	{
		_remoteAddress = value;
	}

	/**
	 * Whether the response came in a TURN Data indication.
	 */
	public boolean getRelayed()
	{
		return _relayed;
	}

	public void setRelayed(boolean value)
	{
		_relayed = value;
	}

	/**
	 * The datagrams the socket dropped before this response because its queue was full.
	 */
	public int getDiscardedPacketCount()
	{
		return _discardedPacketCount;
	}

	public void setDiscardedPacketCount(int value)
	{
		_discardedPacketCount = value;
	}
}
