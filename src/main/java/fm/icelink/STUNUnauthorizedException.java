package fm.icelink;

/**
 * The STUN error "Unauthorized".
 */
public class STUNUnauthorizedException extends STUNException
{
	public STUNUnauthorizedException()
	{
		super("Unauthorized.");
	}
}
