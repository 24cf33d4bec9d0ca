package fm.icelink;

/**
 * DONT-FRAGMENT: asks that relayed datagrams carry the DF bit; it has no value.
 */
public class STUNDontFragmentAttribute extends STUNAttribute
{
	@Override
	byte[] getValueBytes()
	{
		// An empty value: writeTo writes length 0 and no padding.
		return new byte[0];
	}
}
