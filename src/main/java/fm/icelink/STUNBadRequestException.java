package fm.icelink;

/**
 * The STUN error "Bad request".
 */
public class STUNBadRequestException extends STUNException
{
	public STUNBadRequestException()
	{
		// Maps to error code 400 in STUNException's code table.
		super("Bad request.");
	}
}
