package fm.icelink;

/**
 * The STUN error "Wrong credentials".
 */
public class STUNWrongCredentialsException extends STUNException
{
	public STUNWrongCredentialsException()
	{
		// Fixed text; nothing from the error response is carried.
		super("Wrong credentials.");
	}
}
