/*
 * Builds CreatePermission requests: the Request type of STUNMessage with CreatePermissionMethod;
 * the no-argument constructor passes a null transaction id.
 */
package fm.icelink;

/**
 * A CreatePermission request.
 */
public class STUNCreatePermissionRequest extends STUNMessage
{
	public STUNCreatePermissionRequest()
	{
		this(null);
	}

	public STUNCreatePermissionRequest(byte[] transactionId)
	{
		super(STUNMessageType.Request, transactionId);
	}

	@Override
	int getMethod()
	{
		return CreatePermissionMethod;
	}
}
