package fm.icelink;

/**
 * The STUN error "Unauthorized".
 * A client that receives it retries with the nonce and realm the error response carried.
 */
public class STUNUnauthorizedException extends STUNException
{
	private STUNNonceAttribute _nonce;
	private STUNRealmAttribute _realm;

	/**
	 * Leaves nonce and realm null; a retry must check both before use.
	 */
	public STUNUnauthorizedException()
	{
		super("Unauthorized.");
	}

	public STUNUnauthorizedException(STUNNonceAttribute nonce, STUNRealmAttribute realm)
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
