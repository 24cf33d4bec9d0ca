/*
 * Builds Allocate requests: the Request type of STUNMessage with AllocateMethod; the no-argument
 * constructor passes a null transaction id.
 */
package fm.icelink;

/**
 * A Allocate request.
 */
public class STUNAllocateRequest extends STUNMessage
{
	public STUNAllocateRequest()
	{
		this(null);
	}

	public STUNAllocateRequest(byte[] transactionId)
	{
		super(STUNMessageType.Request, transactionId);
	}

	@Override
	int getMethod()
	{
		return AllocateMethod;
	}
}
