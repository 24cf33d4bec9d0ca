package fm.icelink;

import java.nio.ByteBuffer;

/**
 * A feedback message (RFC 4585, section 6.1): the SSRC of the packet sender, the SSRC of the
 * media source it is about, then the feedback control information of its format.
 */
public abstract class RTCPFeedbackPacket extends RTCPPacket
{
	private long _packetSenderSynchronizationSource;
	private long _mediaSourceSynchronizationSource;

	/**
	 * Reads the feedback control information.
	 */
	abstract void readFeedbackControlInformation(ByteBuffer buffer);

	/**
	 * The feedback control information, a multiple of 4 bytes.
	 */
	abstract byte[] getFeedbackControlInformation();

	public long getPacketSenderSynchronizationSource()
	{
		return _packetSenderSynchronizationSource;
	}

	public void setPacketSenderSynchronizationSource(long value)
	{
		_packetSenderSynchronizationSource = value;
	}

	public long getMediaSourceSynchronizationSource()
	{
		return _mediaSourceSynchronizationSource;
	}

	public void setMediaSourceSynchronizationSource(long value)
	{
		_mediaSourceSynchronizationSource = value;
	}

	@Override
	int getPacketType()
	{
		// Payload-specific feedback; the generic NACK overrides this with 205. Each subclass gives
		// its format number through getCount.
		return 206;
	}

	@Override
	void readPayload(ByteBuffer payload, int count)
	{
		_packetSenderSynchronizationSource = readUnsigned32(payload);
		_mediaSourceSynchronizationSource = readUnsigned32(payload);
		// The buffer holds only the bytes after the two SSRCs, up to the end of the payload, so a
		// reader that takes everything remaining gets just the feedback control information.
		readFeedbackControlInformation(payload);
	}

	@Override
	byte[] getPayloadBytes()
	{
		byte[] information = getFeedbackControlInformation();
		// The header length counts 32-bit words, so the feedback control information must already
		// be a multiple of 4.
		return ByteBuffer.allocate(8 + information.length).putInt((int)_packetSenderSynchronizationSource).putInt((int)_mediaSourceSynchronizationSource).put(information).array();
	}
}
