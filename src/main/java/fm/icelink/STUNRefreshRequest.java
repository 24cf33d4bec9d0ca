/*
 * This is the Refresh request message, with method 0x004. The no-argument constructor gets a
 * random transaction id.
 */
package fm.icelink;

/**
 * A Refresh request.
 */
public class STUNRefreshRequest extends STUNMessage
{
	public STUNRefreshRequest()
	{
		this(null);
	}

	public STUNRefreshRequest(byte[] transactionId)
	{
		super(STUNMessageType.Request, transactionId);
	}

	@Override
	int getMethod()
	{
		return RefreshMethod;
	}
}
