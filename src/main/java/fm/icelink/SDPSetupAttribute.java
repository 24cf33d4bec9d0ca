package fm.icelink;

/**
 * The connection role "a=setup" (RFC 4145 section 4, RFC 5763 section 5); the values are in
 * SDPSetup.
 */
public class SDPSetupAttribute extends SDPAttribute
{
	public SDPSetupAttribute(String setup)
	{
		super("setup", setup);
	}

	public String getSetup()
	{
		// The attribute value is the setup string itself, one of SDPSetup's.
		return getValue();
	}
}
