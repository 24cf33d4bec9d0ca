package fm.icelink;

/**
 * The flag attribute "a=inactive": the stream neither sends nor receives (RFC 4566 section 6).
 */
public class SDPInactiveAttribute extends SDPAttribute
{
	public SDPInactiveAttribute()
	{
		// A flag attribute: the value stays null and the line is "a=inactive".
		super("inactive");
	}
}
