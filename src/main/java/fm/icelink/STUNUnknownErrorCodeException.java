package fm.icelink;

/**
 * A STUN client received an error response with a code it has no exception for.
 */
public class STUNUnknownErrorCodeException extends STUNException
{
	private int _code;

	public STUNUnknownErrorCodeException(String message, int code)
	{
		super(message);
		// The raw code, so callers can still act on it.
		_code = code;
	}

	public int getCode()
	{
		return _code;
	}
}
