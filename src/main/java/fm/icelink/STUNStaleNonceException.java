package fm.icelink;

/**
 * The STUN error "Stale nonce".
 */
public class STUNStaleNonceException extends STUNException
{
	public STUNStaleNonceException()
	{
		super("Stale nonce.");
	}
}
