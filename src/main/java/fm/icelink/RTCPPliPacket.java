package fm.icelink;

import java.nio.ByteBuffer;

/**
 * A picture loss indication (RFC 4585, section 6.3.1): payload-specific feedback with no
 * feedback control information.
 */
public class RTCPPliPacket extends RTCPFeedbackPacket
{
	@Override
	int getCount()
	{
		// PLI is format 1 of payload-specific feedback and carries no control information, so its
		// payload is only the two SSRCs.
		return 1;
	}

	@Override
	void readFeedbackControlInformation(ByteBuffer buffer)
	{
	}

	@Override
	byte[] getFeedbackControlInformation()
	{
		return new byte[0];
	}
}
