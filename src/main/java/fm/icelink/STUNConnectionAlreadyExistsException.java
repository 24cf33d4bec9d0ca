package fm.icelink;

/**
 * The STUN error "Connection already exists".
 */
public class STUNConnectionAlreadyExistsException extends STUNException
{
	public STUNConnectionAlreadyExistsException()
	{
		// Maps to error code 446 in STUNException's code table.
		super("Connection already exists.");
	}
}
