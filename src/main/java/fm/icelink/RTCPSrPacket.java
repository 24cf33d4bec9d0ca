package fm.icelink;

import java.nio.ByteBuffer;

/**
 * A sender report (RFC 3550, section 6.4.1): the sender's NTP and RTP timestamps, its packet and
 * octet counts, then reception report blocks.
 */
public class RTCPSrPacket extends RTCPReportPacket
{
	private long _ntpTimestamp;
	private long _rtpTimestamp;
	private long _packetCount;
	private long _octetCount;

	/**
	 * The 64-bit NTP time the report was sent (0 lets the stream fill it in).
	 */
	public long getNTPTimestamp()
	{
		return _ntpTimestamp;
	}

	public void setNTPTimestamp(long value)
	{
		_ntpTimestamp = value;
	}

	/**
	 * The RTP time matching the NTP timestamp.
	 */
	public long getRTPTimestamp()
	{
		return _rtpTimestamp;
	}

	public void setRTPTimestamp(long value)
	{
		_rtpTimestamp = value;
	}

	public long getPacketCount()
	{
		return _packetCount;
	}

	public void setPacketCount(long value)
	{
		_packetCount = value;
	}

	/**
	 * The payload octets sent.
	 */
	public long getOctetCount()
	{
		return _octetCount;
	}

	public void setOctetCount(long value)
	{
		_octetCount = value;
	}

	@Override
	int getPacketType()
	{
		// 200 is the SR packet type of RFC 3550.
		return 200;
	}

	@Override
	void readPayload(ByteBuffer payload, int count)
	{
		setSynchronizationSource(readUnsigned32(payload));
		// The 64-bit NTP value is kept as raw bits; its sign as a long has no meaning.
		_ntpTimestamp = payload.getLong();
		_rtpTimestamp = readUnsigned32(payload);
		_packetCount = readUnsigned32(payload);
		_octetCount = readUnsigned32(payload);
		readReportBlocks(payload, count);
	}

	@Override
	byte[] getPayloadBytes()
	{
		// 24 = SSRC 4 + NTP 8 + RTP timestamp 4 + packet count 4 + octet count 4; the casts keep
		// the low 32 bits of each unsigned value.
		return allocatePayload(24).putLong(_ntpTimestamp).putInt((int)_rtpTimestamp).putInt((int)_packetCount).putInt((int)_octetCount).array();
	}
}
