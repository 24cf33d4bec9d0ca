package fm.icelink;

/**
 * The values of the setup attribute (RFC 4145 section 4, used for DTLS by RFC 5763 section 5).
 */
public class SDPSetup
{
	/**
	 * This side opens the connection (the DTLS client).
	 */
	public static String getActive()
	{
		return "active";
	}

	/**
	 * This side waits for the connection (the DTLS server).
	 */
	public static String getPassive()
	{
		return "passive";
	}

	/**
	 * This side may take either role; the answer chooses.
	 */
	public static String getActPass()
	{
		// An answer must not use this value; it picks active or passive instead.
		return "actpass";
	}
}
