package fm.icelink;

import java.nio.ByteBuffer;

/**
 * Application layer feedback (RFC 4585, section 6.4), such as a receiver estimated maximum
 * bitrate: its feedback control information is kept as bytes.
 */
public class RTCPAfbPacket extends RTCPFeedbackPacket
{
	private byte[] _data = new byte[0];

	/**
	 * The application's feedback bytes; they are padded with zeros to a multiple of 4 when sent.
	 */
	public byte[] getData()
	{
		return _data;
	}

	public void setData(byte[] value)
	{
		_data = value;
	}

	@Override
	int getCount()
	{
		// 15 is the format number in the header's count field; RTCPPacket.create maps 15 back to
		// this class.
		return 15;
	}

	@Override
	void readFeedbackControlInformation(ByteBuffer buffer)
	{
		// All remaining bytes are taken, so zero padding added on sending comes back as part of
		// the data.
		_data = new byte[buffer.remaining()];
		buffer.get(_data);
	}

	@Override
	byte[] getFeedbackControlInformation()
	{
		return ByteBuffer.allocate(pad(_data.length)).put(_data).array();
	}
}
