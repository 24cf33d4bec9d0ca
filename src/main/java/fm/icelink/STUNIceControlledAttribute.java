package fm.icelink;

import fm.Binary;

/**
 * ICE-CONTROLLED (RFC 5245, section 19.1): the sender thinks it is controlled; the value is its
 * 64-bit tie-breaker.
 */
public class STUNIceControlledAttribute extends STUNAttribute
{
	/**
	 * Compared with the peer's tie-breaker when both agents claim the controlled role.
	 */
	private long _tieBreaker;

	public STUNIceControlledAttribute(long tieBreaker)
	{
		_tieBreaker = tieBreaker;
	}

	public long getTieBreaker()
	{
		return _tieBreaker;
	}

	@Override
	byte[] getValueBytes()
	{
		return Binary.toBytes64(_tieBreaker, false);
	}
}
