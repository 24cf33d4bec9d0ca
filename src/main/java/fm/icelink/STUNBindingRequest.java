/*
 * Builds Binding requests: the Request type of STUNMessage with BindingMethod; the no-argument
 * constructor passes a null transaction id.
 */
package fm.icelink;

/**
 * A Binding request.
 */
public class STUNBindingRequest extends STUNMessage
{
	public STUNBindingRequest()
	{
		this(null);
	}

	public STUNBindingRequest(byte[] transactionId)
	{
		super(STUNMessageType.Request, transactionId);
	}

	@Override
	int getMethod()
	{
		return BindingMethod;
	}
}
