package fm.icelink;

import java.util.zip.CRC32;

/**
 * FINGERPRINT: the CRC-32 of the message before it, XOR-ed with 0x5354554E (RFC 5389, section
 * 15.5). The message computes it when it is written and checks it when it is read.
 */
public class STUNFingerprintAttribute extends STUNAttribute
{
	private int _value;

	static STUNFingerprintAttribute fromValueBytes(byte[] valueBytes)
	{
		// The value must be exactly 4 bytes; any other length gives null.
		if (valueBytes.length != 4)
		{
			return null;
		}
		STUNFingerprintAttribute attribute = new STUNFingerprintAttribute();
		attribute._value = STUNAttribute.readInteger(valueBytes, 0);
		return attribute;
	}

	private static int compute(byte[] input)
	{
		CRC32 crc = new CRC32();
		crc.update(input);
		// getValue holds the CRC in the low 32 bits of a long, and the int cast keeps them.
		return (int)crc.getValue() ^ 0x5354554E;
	}

	void sign(byte[] input)
	{
		_value = compute(input);
	}

	/**
	 * input must be the same bytes that sign was given, or the check fails.
	 */
	boolean isValid(byte[] input)
	{
		return _value == compute(input);
	}

	@Override
	byte[] getValueBytes()
	{
		return STUNAttribute.getIntegerBytes(_value);
	}
}
