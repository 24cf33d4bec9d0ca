package fm.icelink;

import java.nio.ByteBuffer;

/**
 * A reception report block (RFC 3550, section 6.4.1) about one source. A new block has -1 in
 * each statistic, which asks the sending stream to fill that field in.
 */
public class RTCPReportBlock
{
	private long _synchronizationSource;
	/**
	 * Written unchanged, -1 goes out as all ones: 255 fraction lost, 0xFFFFFF cumulative and
	 * 0xFFFFFFFF in each 32-bit field.
	 */
	private short _fractionLost = -1;
	private int _cumulativeNumberOfPacketsLost = -1;
	private long _extendedHighestSequenceNumberReceived = -1;
	private long _interarrivalJitter = -1;
	private long _lastSenderReportTimestamp = -1;
	private long _delaySinceLastSenderReport = -1;

	/**
	 * Reads exactly 24 bytes; fewer remaining throws.
	 */
	static RTCPReportBlock read(ByteBuffer buffer)
	{
		RTCPReportBlock block = new RTCPReportBlock();
		block._synchronizationSource = RTCPPacket.readUnsigned32(buffer);
		int lost = buffer.getInt();
		// The top byte, 0 to 255.
		block._fractionLost = (short)(lost >>> 24);
		// Shifting left and then arithmetic right sign-extends the 24 bits: 0xFFFFFF reads as -1,
		// 0x7FFFFF as 8388607.
		block._cumulativeNumberOfPacketsLost = (lost << 8) >> 8;
		block._extendedHighestSequenceNumberReceived = RTCPPacket.readUnsigned32(buffer);
		block._interarrivalJitter = RTCPPacket.readUnsigned32(buffer);
		block._lastSenderReportTimestamp = RTCPPacket.readUnsigned32(buffer);
		block._delaySinceLastSenderReport = RTCPPacket.readUnsigned32(buffer);
		return block;
	}

	void write(ByteBuffer buffer)
	{
		buffer.putInt((int)_synchronizationSource);
		// The masks keep 8 bits of the fraction and 24 of the cumulative count, so the count must
		// lie within -8388608 to 8388607 to survive a write and read.
		buffer.putInt((_fractionLost & 0xFF) << 24 | (_cumulativeNumberOfPacketsLost & 0xFFFFFF));
		// The casts keep the low 32 bits, so values read through readUnsigned32 round-trip
		// unchanged.
		buffer.putInt((int)_extendedHighestSequenceNumberReceived);
		buffer.putInt((int)_interarrivalJitter);
		buffer.putInt((int)_lastSenderReportTimestamp);
		buffer.putInt((int)_delaySinceLastSenderReport);
	}

	/**
	 * The SSRC of the source this block reports on.
	 */
	public long getSynchronizationSource()
	{
		return _synchronizationSource;
	}

	public void setSynchronizationSource(long value)
	{
		_synchronizationSource = value;
	}

	/**
	 * Packets lost since the previous report, in 1/256 of those expected.
	 */
	public short getFractionLost()
	{
		return _fractionLost;
	}

	public void setFractionLost(short value)
	{
		_fractionLost = value;
	}

	/**
	 * Packets lost since reception began (24-bit signed).
	 */
	public int getCumulativeNumberOfPacketsLost()
	{
		return _cumulativeNumberOfPacketsLost;
	}

	public void setCumulativeNumberOfPacketsLost(int value)
	{
		_cumulativeNumberOfPacketsLost = value;
	}

	/**
	 * The highest sequence number received, with the wrap count in the high 16 bits.
	 */
	public long getExtendedHighestSequenceNumberReceived()
	{
		return _extendedHighestSequenceNumberReceived;
	}

	public void setExtendedHighestSequenceNumberReceived(long value)
	{
		_extendedHighestSequenceNumberReceived = value;
	}

	/**
	 * The interarrival jitter in RTP timestamp units.
	 */
	public long getInterarrivalJitter()
	{
		return _interarrivalJitter;
	}

	public void setInterarrivalJitter(long value)
	{
		_interarrivalJitter = value;
	}

	/**
	 * LSR: the middle 32 bits of the NTP timestamp of the last sender report received.
	 */
	public long getLastSenderReportTimestamp()
	{
		return _lastSenderReportTimestamp;
	}

	public void setLastSenderReportTimestamp(long value)
	{
		_lastSenderReportTimestamp = value;
	}

	/**
	 * DLSR: the time since that sender report arrived, in 1/65536 second.
	 */
	public long getDelaySinceLastSenderReport()
	{
		return _delaySinceLastSenderReport;
	}

	public void setDelaySinceLastSenderReport(long value)
	{
		_delaySinceLastSenderReport = value;
	}
}
