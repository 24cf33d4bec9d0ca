package fm.icelink;

import java.nio.ByteBuffer;

/**
 * A slice loss indication (RFC 4585, section 6.3.2) for one run of lost macroblocks: the first
 * lost macroblock, how many were lost and the picture ID. Only the first entry of a received
 * packet is kept.
 */
public class RTCPSliPacket extends RTCPFeedbackPacket
{
	private int _first;
	private int _number;
	private int _pictureId;

	/**
	 * The first lost macroblock (13 bits).
	 */
	public int getFirst()
	{
		return _first;
	}

	public void setFirst(int value)
	{
		_first = value;
	}

	/**
	 * The number of lost macroblocks (13 bits).
	 */
	public int getNumber()
	{
		return _number;
	}

	public void setNumber(int value)
	{
		_number = value;
	}

	/**
	 * The low 6 bits of the picture ID.
	 */
	public int getPictureId()
	{
		return _pictureId;
	}

	public void setPictureId(int value)
	{
		_pictureId = value;
	}

	@Override
	int getCount()
	{
		// 2 is the SLI feedback message type (FMT) of RFC 4585.
		return 2;
	}

	@Override
	void readFeedbackControlInformation(ByteBuffer buffer)
	{
		// Only the first 32-bit entry is read; any further entries stay unread.
		int entry = buffer.getInt();
		// The unsigned shift keeps First non-negative: First is bits 31-19, Number 18-6, PictureID
		// 5-0.
		_first = entry >>> 19;
		_number = (entry >>> 6) & 0x1FFF;
		_pictureId = entry & 0x3F;
	}

	@Override
	byte[] getFeedbackControlInformation()
	{
		// Each field is masked to its width so a large value cannot spill into its neighbour:
		// First 10, Number 3, PictureID 5 give 5243077.
		return ByteBuffer.allocate(4).putInt((_first & 0x1FFF) << 19 | (_number & 0x1FFF) << 6 | (_pictureId & 0x3F)).array();
	}
}
