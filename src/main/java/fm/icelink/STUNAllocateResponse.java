/*
 * Builds Allocate responses, taking SuccessResponse or ErrorResponse from the success flag and
 * always reporting AllocateMethod.
 */
package fm.icelink;

/**
 * A Allocate success or error response.
 */
public class STUNAllocateResponse extends STUNMessage
{
	public STUNAllocateResponse(byte[] transactionId, boolean success)
	{
		super(success ? STUNMessageType.SuccessResponse : STUNMessageType.ErrorResponse, transactionId);
	}

	@Override
	int getMethod()
	{
		return AllocateMethod;
	}
}
