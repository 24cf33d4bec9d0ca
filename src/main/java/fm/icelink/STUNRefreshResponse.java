/*
 * This is the Refresh response. The flag picks SuccessResponse or ErrorResponse, and the
 * transaction id is used as given, which create passes straight from the parsed header.
 */
package fm.icelink;

/**
 * A Refresh success or error response.
 */
public class STUNRefreshResponse extends STUNMessage
{
	public STUNRefreshResponse(byte[] transactionId, boolean success)
	{
		super(success ? STUNMessageType.SuccessResponse : STUNMessageType.ErrorResponse, transactionId);
	}

	@Override
	int getMethod()
	{
		return RefreshMethod;
	}
}
