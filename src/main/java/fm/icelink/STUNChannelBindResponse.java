/*
 * Builds ChannelBind responses, taking SuccessResponse or ErrorResponse from the success flag and
 * always reporting ChannelBindMethod.
 */
package fm.icelink;

/**
 * A ChannelBind success or error response.
 */
public class STUNChannelBindResponse extends STUNMessage
{
	public STUNChannelBindResponse(byte[] transactionId, boolean success)
	{
		super(success ? STUNMessageType.SuccessResponse : STUNMessageType.ErrorResponse, transactionId);
	}

	@Override
	int getMethod()
	{
		return ChannelBindMethod;
	}
}
