package fm.icelink;

/**
 * The STUN error "Unsupported transport protocol".
 */
public class STUNUnsupportedTransportProtocolException extends STUNException
{
	public STUNUnsupportedTransportProtocolException()
	{
		// Fixed text; nothing from the error response is carried.
		super("Unsupported transport protocol.");
	}
}
