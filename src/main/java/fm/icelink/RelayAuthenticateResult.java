package fm.icelink;

/**
 * The answer of a relay authentication: the user's password, or the long-term key made from it.
 * Returning null instead refuses the request.
 */
public class RelayAuthenticateResult
{
	private String _password;
	private byte[] _longTermKeyBytes;

	/**
	 * Only the password is set; getLongTermKeyBytes gives null.
	 */
	public RelayAuthenticateResult(String password)
	{
		_password = password;
	}

	/**
	 * Only the key is set; getPassword gives null.
	 */
	public RelayAuthenticateResult(byte[] longTermKeyBytes)
	{
		_longTermKeyBytes = longTermKeyBytes;
	}

	public String getPassword()
	{
		return _password;
	}

	public byte[] getLongTermKeyBytes()
	{
		return _longTermKeyBytes;
	}
}
