package fm.icelink;

/**
 * The flag attribute "a=recvonly": the stream only receives (RFC 4566 section 6).
 */
public class SDPReceiveOnlyAttribute extends SDPAttribute
{
	public SDPReceiveOnlyAttribute()
	{
		// Only the attribute name differs from SDPSendOnlyAttribute and SDPSendReceiveAttribute.
		super("recvonly");
	}
}
