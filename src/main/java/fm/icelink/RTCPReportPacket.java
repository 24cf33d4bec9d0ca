package fm.icelink;

import java.nio.ByteBuffer;

/**
 * What sender and receiver reports share: the sender's SSRC and the reception report blocks.
 */
public abstract class RTCPReportPacket extends RTCPPacket
{
	private long _synchronizationSource;
	private RTCPReportBlock[] _reportBlocks;

	public long getSynchronizationSource()
	{
		return _synchronizationSource;
	}

	public void setSynchronizationSource(long value)
	{
		_synchronizationSource = value;
	}

	/**
	 * The report blocks, or null for none.
	 */
	public RTCPReportBlock[] getReportBlocks()
	{
		return _reportBlocks;
	}

	public void setReportBlocks(RTCPReportBlock[] value)
	{
		_reportBlocks = value;
	}

	/**
	 * The first report block, or null for none.
	 */
	public RTCPReportBlock getReportBlock()
	{
		// Both null and an empty array give null.
		return _reportBlocks == null || _reportBlocks.length == 0 ? null : _reportBlocks[0];
	}

	/**
	 * Makes the given block the only one; null removes all blocks.
	 */
	public void setReportBlock(RTCPReportBlock value)
	{
		_reportBlocks = value == null ? null : new RTCPReportBlock[] { value };
	}

	@Override
	int getCount()
	{
		return _reportBlocks == null ? 0 : _reportBlocks.length;
	}

	void readReportBlocks(ByteBuffer payload, int count)
	{
		// A count of 0 leaves the blocks null, not an empty array.
		_reportBlocks = count == 0 ? null : new RTCPReportBlock[count];
		for (int i = 0; i < count; i++)
		{
			_reportBlocks[i] = RTCPReportBlock.read(payload);
		}
	}

	/**
	 * Allocates the payload with room for the blocks after the given fixed part, writes the SSRC
	 * and returns it positioned after the fixed part; the blocks are written at the end.
	 */
	ByteBuffer allocatePayload(int fixedLength)
	{
		// Each block takes 24 bytes: a fixed part of 8 with two blocks gives 56.
		ByteBuffer buffer = ByteBuffer.allocate(fixedLength + 24 * getCount());
		buffer.putInt((int)_synchronizationSource);
		// The blocks go after the fixed part; the position then goes back to 4 so the subclass
		// writes its fixed fields straight after the SSRC.
		buffer.position(fixedLength);
		for (int i = 0; i < getCount(); i++)
		{
			_reportBlocks[i].write(buffer);
		}
		buffer.position(4);
		return buffer;
	}
}
