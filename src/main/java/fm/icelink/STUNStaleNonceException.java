package fm.icelink;

/**
 * The STUN error "Stale nonce".
 * A client that receives it retries with the nonce and realm the error response carried.
 */
public class STUNStaleNonceException extends STUNException
{
	private STUNNonceAttribute _nonce;
	private STUNRealmAttribute _realm;

	/**
	 * Leaves nonce and realm null; a retry must check both before use.
	 */
	public STUNStaleNonceException()
	{
		super("Stale nonce.");
	}

	public STUNStaleNonceException(STUNNonceAttribute nonce, STUNRealmAttribute realm)
	{
		this();
		_nonce = nonce;
		_realm = realm;
	}

	public STUNNonceAttribute getNonce()
	{
		return _nonce;
	}

	public STUNRealmAttribute getRealm()
	{
		return _realm;
	}
}
