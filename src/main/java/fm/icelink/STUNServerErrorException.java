package fm.icelink;

/**
 * The STUN error "Server error": a temporary failure; the client may retry.
 */
public class STUNServerErrorException extends STUNException
{
	public STUNServerErrorException()
	{
		// Fixed text; nothing from the error response is carried.
		super("Server error.");
	}
}
