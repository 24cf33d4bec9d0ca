package fm.icelink;

/**
 * A STUN client received a response of another type than the request asked for.
 */
public class STUNInvalidResponseTypeException extends STUNException
{
	public STUNInvalidResponseTypeException(String message)
	{
		// Carries only the text; the mismatching message itself is not kept.
		super(message);
	}
}
