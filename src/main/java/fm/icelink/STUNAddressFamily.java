package fm.icelink;

/**
 * The address family bytes of the STUN address attributes.
 */
public class STUNAddressFamily
{
	public static byte getIPv4()
	{
		return 0x01;
	}

	public static byte getIPv6()
	{
		return 0x02;
	}
}
