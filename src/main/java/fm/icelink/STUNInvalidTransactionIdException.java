package fm.icelink;

/**
 * A STUN client received a response whose transaction ID is not the request's.
 */
public class STUNInvalidTransactionIdException extends STUNException
{
	public STUNInvalidTransactionIdException(String message)
	{
		// Carries only the text; neither transaction id is kept here.
		super(message);
	}
}
