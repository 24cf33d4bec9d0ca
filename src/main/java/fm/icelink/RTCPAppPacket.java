package fm.icelink;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * An application-defined packet (RFC 3550, section 6.7): subtype, SSRC, a 4-character name and
 * application data.
 */
public class RTCPAppPacket extends RTCPPacket
{
	private int _subtype;
	private long _synchronizationSource;
	private String _name = "";
	private byte[] _data = new byte[0];

	/**
	 * The 5-bit subtype.
	 */
	public int getSubtype()
	{
		return _subtype;
	}

	public void setSubtype(int value)
	{
		_subtype = value;
	}

	public long getSynchronizationSource()
	{
		return _synchronizationSource;
	}

	public void setSynchronizationSource(long value)
	{
		_synchronizationSource = value;
	}

	/**
	 * The name, 4 ASCII characters.
	 */
	public String getName()
	{
		return _name;
	}

	public void setName(String value)
	{
		_name = value;
	}

	/**
	 * The application data; it is padded with zeros to a multiple of 4 bytes when sent.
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
	int getPacketType()
	{
		return 204;
	}

	@Override
	int getCount()
	{
		// Must stay within 0 to 31, the 5 bits of the header field.
		return _subtype;
	}

	@Override
	void readPayload(ByteBuffer payload, int count)
	{
		_subtype = count;
		_synchronizationSource = readUnsigned32(payload);
		byte[] name = new byte[4];
		payload.get(name);
		_name = new String(name, StandardCharsets.US_ASCII);
		// Takes every remaining byte, so the zero padding added on sending comes back in the data.
		_data = new byte[payload.remaining()];
		payload.get(_data);
	}

	@Override
	byte[] getPayloadBytes()
	{
		// The first 8 bytes hold the SSRC and name; copyOf fills a shorter name with zero bytes
		// and cuts a longer one to 4.
		return ByteBuffer.allocate(8 + pad(_data.length)).putInt((int)_synchronizationSource).put(Arrays.copyOf(_name.getBytes(StandardCharsets.US_ASCII), 4)).put(_data).array();
	}
}
