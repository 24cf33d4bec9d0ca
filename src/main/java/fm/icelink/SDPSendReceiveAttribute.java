package fm.icelink;

/**
 * The flag attribute "a=sendrecv": the stream sends and receives (RFC 4566 section 6).
 */
public class SDPSendReceiveAttribute extends SDPAttribute
{
	public SDPSendReceiveAttribute()
	{
		// Only the attribute name differs from SDPSendOnlyAttribute and SDPReceiveOnlyAttribute.
		super("sendrecv");
	}
}
