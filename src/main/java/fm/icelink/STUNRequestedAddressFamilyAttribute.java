package fm.icelink;

/**
 * REQUESTED-ADDRESS-FAMILY (RFC 6156): the address family of the relay an Allocate asks for,
 * then three reserved bytes.
 */
public class STUNRequestedAddressFamilyAttribute extends STUNAttribute
{
	private byte _family;

	public STUNRequestedAddressFamilyAttribute(byte family)
	{
		_family = family;
	}

	static STUNRequestedAddressFamilyAttribute fromValueBytes(byte[] valueBytes)
	{
		// Needs the full 4 bytes; only the family byte is kept, the three reserved ones ignored.
		return valueBytes.length < 4 ? null : new STUNRequestedAddressFamilyAttribute(valueBytes[0]);
	}

	@Override
	byte[] getValueBytes()
	{
		return new byte[] { _family, 0, 0, 0 };
	}
}
