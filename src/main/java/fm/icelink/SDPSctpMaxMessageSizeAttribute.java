package fm.icelink;

/**
 * The largest SCTP message a peer accepts, "a=max-message-size" (SCTP over DTLS).
 */
public class SDPSctpMaxMessageSizeAttribute extends SDPAttribute
{
	/**
	 * A long, so sizes above Integer.MAX_VALUE fit.
	 */
	private long _maxMessageSize;

	public SDPSctpMaxMessageSizeAttribute(long maxMessageSize)
	{
		super("max-message-size");
		_maxMessageSize = maxMessageSize;
	}

	public long getMaxMessageSize()
	{
		return _maxMessageSize;
	}

	public String getValue()
	{
		return Long.toString(_maxMessageSize);
	}
}
