package fm.icelink;

/**
 * A Data indication: data the server relays to a client from a peer.
 */
public class STUNDataIndication extends STUNMessage
{
	public STUNDataIndication()
	{
		this(null);
	}

	public STUNDataIndication(byte[] transactionId)
	{
		// An indication gets no response, so its class is Indication.
		super(STUNMessageType.Indication, transactionId);
	}

	@Override
	int getMethod()
	{
		return DataMethod;
	}
}
