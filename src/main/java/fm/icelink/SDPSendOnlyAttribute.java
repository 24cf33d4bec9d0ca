package fm.icelink;

/**
 * The flag attribute "a=sendonly": the stream only sends (RFC 4566 section 6).
 */
public class SDPSendOnlyAttribute extends SDPAttribute
{
	public SDPSendOnlyAttribute()
	{
		// Only the attribute name differs from SDPReceiveOnlyAttribute and
		// SDPSendReceiveAttribute.
		super("sendonly");
	}
}
