package fm.icelink;

import java.util.HashMap;

/**
 * A STUN error; each subclass stands for one error code (RFC 5389, section 15.6; RFC 5766,
 * section 15; RFC 6062, section 6.3).
 */
public class STUNException extends Exception
{
	private static final HashMap<Class<?>, Integer> _codes = new HashMap<Class<?>, Integer>();

	static
	{
		_codes.put(STUNBadRequestException.class, 400);
		_codes.put(STUNUnauthorizedException.class, 401);
		_codes.put(STUNAllocationMismatchException.class, 437);
		_codes.put(STUNStaleNonceException.class, 438);
		_codes.put(STUNWrongCredentialsException.class, 441);
		_codes.put(STUNUnsupportedTransportProtocolException.class, 442);
		_codes.put(STUNConnectionAlreadyExistsException.class, 446);
	}

	public STUNException(String message)
	{
		super(message);
	}

	/**
	 * The error code of an exception class, or 0 where it has none.
	 */
	public static int getCode(Class<?> type)
	{
		Integer code = _codes.get(type);
		return code == null ? 0 : code;
	}
}
