package fm.icelink;

import java.nio.ByteBuffer;

/**
 * A receiver report (RFC 3550, section 6.4.2): the sender's SSRC and reception report blocks.
 */
public class RTCPRrPacket extends RTCPReportPacket
{
	@Override
	int getPacketType()
	{
		// 201 is the RR packet type of RFC 3550.
		return 201;
	}

	@Override
	void readPayload(ByteBuffer payload, int count)
	{
		// The sender's SSRC precedes the count report blocks.
		setSynchronizationSource(readUnsigned32(payload));
		readReportBlocks(payload, count);
	}

	@Override
	byte[] getPayloadBytes()
	{
		return allocatePayload(4).array();
	}
}
