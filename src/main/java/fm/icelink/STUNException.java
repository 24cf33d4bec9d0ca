package fm.icelink;

import java.util.HashMap;

/**
 * A STUN error; each subclass stands for one error code (RFC 5389, section 15.6; RFC 5766,
 * section 15; RFC 6062, section 6.3).
 */
public class STUNException extends Exception
{
	/**
	 * Keyed by exact class. This table and createException's switch list the same codes, so change
	 * both together.
	 */
	private static final HashMap<Class<?>, Integer> _codes = new HashMap<Class<?>, Integer>();

	static
	{
		_codes.put(STUNTryAlternateException.class, 300);
		_codes.put(STUNBadRequestException.class, 400);
		_codes.put(STUNUnauthorizedException.class, 401);
		_codes.put(STUNAllocationMismatchException.class, 437);
		_codes.put(STUNStaleNonceException.class, 438);
		_codes.put(STUNWrongCredentialsException.class, 441);
		_codes.put(STUNUnsupportedTransportProtocolException.class, 442);
		_codes.put(STUNConnectionAlreadyExistsException.class, 446);
		_codes.put(STUNServerErrorException.class, 500);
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
		// The base STUNException and any unlisted class give 0.
		return code == null ? 0 : code;
	}

	/**
	 * The exception for the error code of an error response, carrying what the response tells
	 * the client to retry with; null for a code without an exception class.
	 */
	public static STUNException createException(int code, STUNMessage response)
	{
		switch (code)
		{
			case 300:
				// A 300 response without ALTERNATE-SERVER gives null, since there is no server to
				// retry with.
				STUNAlternateServerAttribute alternateServer = response.getAlternateServer();
				return alternateServer == null ? null : new STUNTryAlternateException(alternateServer);
			case 400:
				return new STUNBadRequestException();
			case 401:
				// 401 and 438 carry the nonce and realm the client must send when it retries.
				return new STUNUnauthorizedException(response.getNonce(), response.getRealm());
			case 437:
				return new STUNAllocationMismatchException();
			case 438:
				return new STUNStaleNonceException(response.getNonce(), response.getRealm());
			case 441:
				return new STUNWrongCredentialsException();
			case 442:
				return new STUNUnsupportedTransportProtocolException();
			case 446:
				return new STUNConnectionAlreadyExistsException();
			case 500:
				return new STUNServerErrorException();
			default:
				return null;
		}
	}
}
