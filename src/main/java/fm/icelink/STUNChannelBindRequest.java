/*
 * Builds ChannelBind requests: the Request type of STUNMessage with ChannelBindMethod; the
 * no-argument constructor passes a null transaction id.
 */
package fm.icelink;

/**
 * A ChannelBind request.
 */
public class STUNChannelBindRequest extends STUNMessage
{
	public STUNChannelBindRequest()
	{
		this(null);
	}

	public STUNChannelBindRequest(byte[] transactionId)
	{
		super(STUNMessageType.Request, transactionId);
	}

	@Override
	int getMethod()
	{
		return ChannelBindMethod;
	}
}
