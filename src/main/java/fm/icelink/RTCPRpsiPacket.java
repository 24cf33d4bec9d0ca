package fm.icelink;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * A reference picture selection indication (RFC 4585, section 6.3.3): the payload type it is
 * for and the codec's native RPSI bit string, in whole bytes.
 */
public class RTCPRpsiPacket extends RTCPFeedbackPacket
{
	private byte _payloadType;
	private byte[] _bitString = new byte[0];

	public byte getPayloadType()
	{
		return _payloadType;
	}

	public void setPayloadType(byte value)
	{
		_payloadType = value;
	}

	public byte[] getBitString()
	{
		return _bitString;
	}

	public void setBitString(byte[] value)
	{
		_bitString = value;
	}

	@Override
	int getCount()
	{
		// 3 is the RPSI feedback message type (FMT) of RFC 4585.
		return 3;
	}

	@Override
	void readFeedbackControlInformation(ByteBuffer buffer)
	{
		// The first byte counts padding bits; only whole bytes are trimmed from the end, so a
		// count of 12 drops one byte.
		int paddingBits = buffer.get() & 0xFF;
		// The top bit of this byte is always zero, so it is masked off.
		_payloadType = (byte)(buffer.get() & 0x7F);
		_bitString = new byte[buffer.remaining() - paddingBits / 8];
		buffer.get(_bitString);
	}

	@Override
	byte[] getFeedbackControlInformation()
	{
		int length = pad(2 + _bitString.length);
		// The first byte gives the padding in bits. With pad rounding up to 4 bytes, a 5-byte bit
		// string makes 2 + 5 = 7 bytes, padded to 8, so 1 byte or 8 bits.
		byte[] information = Arrays.copyOf(new byte[] { (byte)((length - 2 - _bitString.length) * 8), (byte)(_payloadType & 0x7F) }, length);
		System.arraycopy(_bitString, 0, information, 2, _bitString.length);
		return information;
	}
}
