package fm.icelink;

/**
 * A STUN client received an error response without a usable error code.
 */
public class STUNInvalidErrorCodeException extends STUNException
{
	public STUNInvalidErrorCodeException(String message)
	{
		// Carries only the text, since no usable code could be read.
		super(message);
	}
}
