package fm.icelink;

/**
 * The STUN error "Try alternate": the client should send its request to another server.
 */
public class STUNTryAlternateException extends STUNException
{
	private STUNAlternateServerAttribute _alternateServer;

	public STUNTryAlternateException(STUNAlternateServerAttribute alternateServer)
	{
		super("Try alternate.");
		// Kept as given, with no null check; the caller reads the alternate address from it.
		_alternateServer = alternateServer;
	}

	public STUNAlternateServerAttribute getAlternateServer()
	{
		return _alternateServer;
	}
}
