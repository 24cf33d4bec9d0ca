/*
 * Builds Binding responses, taking SuccessResponse or ErrorResponse from the success flag and
 * always reporting BindingMethod.
 */
package fm.icelink;

/**
 * A Binding success or error response.
 */
public class STUNBindingResponse extends STUNMessage
{
	public STUNBindingResponse(byte[] transactionId, boolean success)
	{
		super(success ? STUNMessageType.SuccessResponse : STUNMessageType.ErrorResponse, transactionId);
	}

	@Override
	int getMethod()
	{
		return BindingMethod;
	}
}
