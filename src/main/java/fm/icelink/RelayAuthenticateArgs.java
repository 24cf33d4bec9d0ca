package fm.icelink;

/**
 * What a relay request asks to be authenticated for: the username and realm it carries and the
 * operation.
 */
public class RelayAuthenticateArgs
{
	private String _username;
	private String _realm;
	private RelayOperation _operation;

	/**
	 * All three values are set once here and have no setters.
	 */
	public RelayAuthenticateArgs(String username, String realm, RelayOperation operation)
	{
		_username = username;
		_realm = realm;
		_operation = operation;
	}

	public String getUsername()
	{
		return _username;
	}

	public String getRealm()
	{
		return _realm;
	}

	public RelayOperation getOperation()
	{
		return _operation;
	}
}
