/*
 * Builds CreatePermission responses, taking SuccessResponse or ErrorResponse from the success flag
 * and always reporting CreatePermissionMethod.
 */
package fm.icelink;

/**
 * A CreatePermission success or error response.
 */
public class STUNCreatePermissionResponse extends STUNMessage
{
	public STUNCreatePermissionResponse(byte[] transactionId, boolean success)
	{
		super(success ? STUNMessageType.SuccessResponse : STUNMessageType.ErrorResponse, transactionId);
	}

	@Override
	int getMethod()
	{
		return CreatePermissionMethod;
	}
}
