package fm.icelink;

/**
 * USE-CANDIDATE (RFC 5245, section 19.1): the controlling agent nominates the pair this check is
 * sent on; it has no value.
 */
public class STUNUseCandidateAttribute extends STUNAttribute
{
	@Override
	byte[] getValueBytes()
	{
		// A zero-length value: on the wire, only the 4-byte attribute header.
		return new byte[0];
	}
}
