package fm.icelink;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * An RTP packet (RFC 3550, section 5.1): version 2 header with marker, payload type, sequence
 * number, timestamp, SSRC, CSRC list and an optional header extension, then the payload.
 */
public class RTPPacket
{
	private boolean _marker;
	private byte _payloadType;
	private int _sequenceNumber = -1;
	private long _timestamp;
	private long _synchronizationSource;
	private long[] _contributingSources = new long[0];
	private int _extensionProfile;
	private byte[] _extension;
	private byte[] _payload = new byte[0];

	/**
	 * An empty packet. The sequence number starts at -1, which asks the sending stream to assign
	 * the next one, and an SSRC of 0 asks it to fill in its own.
	 */
	public RTPPacket()
	{
	}

	public RTPPacket(byte[] payload)
	{
		_payload = payload;
	}

	/**
	 * The signed distance from sequence number b to a, taking the 16-bit wrap into account:
	 * (5, 65530) gives 11 and (65530, 5) gives -11.
	 */
	public static int getSequenceNumberDelta(int a, int b)
	{
		int delta = (a - b) & 0xFFFF;
		return delta >= 32768 ? delta - 65536 : delta;
	}

	/**
	 * Reads a packet; padding is removed from the payload. Gives null for bytes that are not a
	 * version 2 RTP packet.
	 */
	public static RTPPacket parseBytes(byte[] bytes)
	{
		try
		{
			ByteBuffer buffer = ByteBuffer.wrap(bytes);
			int first = buffer.get() & 0xFF;
			// The version is the top two bits; any other value is not RTP version 2.
			if ((first >> 6) != 2)
			{
				return null;
			}
			int second = buffer.get() & 0xFF;
			RTPPacket packet = new RTPPacket();
			packet._marker = (second & 0x80) != 0;
			packet._payloadType = (byte)(second & 0x7F);
			// The masks give unsigned values: sequence number 0-65535, timestamp and SSRC 0 to
			// 2^32-1.
			packet._sequenceNumber = buffer.getShort() & 0xFFFF;
			packet._timestamp = buffer.getInt() & 0xFFFFFFFFL;
			packet._synchronizationSource = buffer.getInt() & 0xFFFFFFFFL;
			// The low four bits count CSRCs, 0 to 15.
			packet._contributingSources = new long[first & 0x0F];
			for (int i = 0; i < packet._contributingSources.length; i++)
			{
				packet._contributingSources[i] = buffer.getInt() & 0xFFFFFFFFL;
			}
			if ((first & 0x10) != 0)
			{
				packet._extensionProfile = buffer.getShort() & 0xFFFF;
				// The extension length counts 32-bit words after the 4-byte extension header.
				packet._extension = new byte[(buffer.getShort() & 0xFFFF) * 4];
				buffer.get(packet._extension);
			}
			// With the padding bit set, the last byte counts the padding bytes, itself included. A
			// count reaching before the payload start, or bytes too short for the header, throws
			// and gives null.
			int end = bytes.length - ((first & 0x20) != 0 ? bytes[bytes.length - 1] & 0xFF : 0);
			packet._payload = Arrays.copyOfRange(bytes, buffer.position(), end);
			return packet;
		}
		catch (RuntimeException ex)
		{
			return null;
		}
	}

	/**
	 * The packet on the wire, without padding.
	 */
	public byte[] getBytes()
	{
		int extensionLength = _extension == null ? 0 : 4 + _extension.length;
		ByteBuffer buffer = ByteBuffer.allocate(12 + 4 * _contributingSources.length + extensionLength + _payload.length);
		// 0x80 is version 2, and the padding bit is never set. The CSRC count must not exceed 15,
		// since it is ORed in unmasked.
		buffer.put((byte)(0x80 | (_extension == null ? 0 : 0x10) | _contributingSources.length));
		buffer.put((byte)((_marker ? 0x80 : 0) | (_payloadType & 0x7F)));
		// The casts keep the low 16 or 32 bits, so a sequence number of -1 is written as 65535.
		buffer.putShort((short)_sequenceNumber);
		buffer.putInt((int)_timestamp);
		buffer.putInt((int)_synchronizationSource);
		for (long source : _contributingSources)
		{
			buffer.putInt((int)source);
		}
		if (_extension != null)
		{
			buffer.putShort((short)_extensionProfile);
			buffer.putShort((short)(_extension.length / 4));
			buffer.put(_extension);
		}
		buffer.put(_payload);
		return buffer.array();
	}

	public boolean getMarker()
	{
		return _marker;
	}

	public void setMarker(boolean value)
	{
		_marker = value;
	}

	public byte getPayloadType()
	{
		return _payloadType;
	}

	public void setPayloadType(byte value)
	{
		_payloadType = value;
	}

	public int getSequenceNumber()
	{
		return _sequenceNumber;
	}

	public void setSequenceNumber(int value)
	{
		_sequenceNumber = value;
	}

	public long getTimestamp()
	{
		return _timestamp;
	}

	public void setTimestamp(long value)
	{
		_timestamp = value;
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
	 * The CSRC list (at most 15 entries).
	 */
	public long[] getContributingSources()
	{
		return _contributingSources;
	}

	public void setContributingSources(long[] value)
	{
		_contributingSources = value;
	}

	/**
	 * The 16-bit profile-defined field of the header extension.
	 */
	public int getExtensionProfile()
	{
		return _extensionProfile;
	}

	public void setExtensionProfile(int value)
	{
		_extensionProfile = value;
	}

	/**
	 * The header extension data (a multiple of 4 bytes), or null for none.
	 */
	public byte[] getExtension()
	{
		return _extension;
	}

	public void setExtension(byte[] value)
	{
		_extension = value;
	}

	public byte[] getPayload()
	{
		return _payload;
	}

	public void setPayload(byte[] value)
	{
		_payload = value;
	}
}
