package fm.icelink;

/**
 * A Send indication: data a client asks the server to relay to a peer.
 */
public class STUNSendIndication extends STUNMessage
{
	public STUNSendIndication()
	{
		// Same as passing null: a random 12-byte transaction id.
		this(null);
	}

	public STUNSendIndication(byte[] transactionId)
	{
		super(STUNMessageType.Indication, transactionId);
	}

	@Override
	int getMethod()
	{
		return SendMethod;
	}
}
