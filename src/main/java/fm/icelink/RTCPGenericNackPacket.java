/*
 * Holds generic NACK entries as transport-layer feedback, packet type 205 with format 1, the only
 * format parseBytes maps to this class.
 */
package fm.icelink;

import java.nio.ByteBuffer;

/**
 * A generic NACK (RFC 4585, section 6.2.1): transport-layer feedback listing lost RTP packets
 * as packet ID and bitmask entries.
 */
public class RTCPGenericNackPacket extends RTCPFeedbackPacket
{
	private RTCPFbGenericNack[] _genericNACKs = new RTCPFbGenericNack[0];

	public RTCPFbGenericNack[] getGenericNACKs()
	{
		return _genericNACKs;
	}

	public void setGenericNACKs(RTCPFbGenericNack[] value)
	{
		_genericNACKs = value;
	}

	@Override
	int getPacketType()
	{
		return 205;
	}

	@Override
	int getCount()
	{
		return 1;
	}

	@Override
	void readFeedbackControlInformation(ByteBuffer buffer)
	{
		// Each entry takes 4 bytes, so 10 remaining bytes give 2 entries and the last 2 bytes are
		// ignored.
		_genericNACKs = new RTCPFbGenericNack[buffer.remaining() / 4];
		for (int i = 0; i < _genericNACKs.length; i++)
		{
			// Arguments are evaluated left to right, so the first short is the packet ID and the
			// second the bitmask; masking keeps both unsigned.
			_genericNACKs[i] = new RTCPFbGenericNack(buffer.getShort() & 0xFFFF, buffer.getShort() & 0xFFFF);
		}
	}

	@Override
	byte[] getFeedbackControlInformation()
	{
		ByteBuffer buffer = ByteBuffer.allocate(4 * _genericNACKs.length);
		for (RTCPFbGenericNack nack : _genericNACKs)
		{
			buffer.putShort((short)nack.getPacketId()).putShort((short)nack.getBitmask());
		}
		return buffer.array();
	}
}
