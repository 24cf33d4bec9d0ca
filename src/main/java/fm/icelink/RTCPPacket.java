package fm.icelink;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * One RTCP packet of a compound packet (RFC 3550, section 6; RFC 4585, section 6). Each kind
 * writes the payload after the common 4-byte header (version, padding, count, type, length).
 */
public abstract class RTCPPacket
{
	/**
	 * The packet type of the header (200 SR, 201 RR, 202 SDES, 203 BYE, 204 APP, 205 RTPFB,
	 * 206 PSFB).
	 */
	abstract int getPacketType();

	/**
	 * The 5-bit field of the header: report or source count, APP subtype or feedback format.
	 */
	abstract int getCount();

	/**
	 * Reads the payload (after the header, without padding).
	 */
	abstract void readPayload(ByteBuffer payload, int count);

	/**
	 * The payload after the header, a multiple of 4 bytes.
	 */
	abstract byte[] getPayloadBytes();

	/**
	 * Reads a compound packet. Packets of a type this library does not know are skipped; bytes
	 * that are not RTCP give null.
	 */
	public static RTCPPacket[] parseBytes(byte[] bytes)
	{
		ArrayList<RTCPPacket> packets = new ArrayList<RTCPPacket>();
		try
		{
			int offset = 0;
			// An empty input gives an empty array; 1 to 3 trailing bytes are ignored.
			while (offset + 4 <= bytes.length)
			{
				int first = bytes[offset] & 0xFF;
				// The top two bits must be version 2; any other value means the bytes are not
				// RTCP.
				if ((first >> 6) != 2)
				{
					return null;
				}
				int count = first & 0x1F;
				// The length field counts 32-bit words minus one: 0x0007 gives (7 + 1) * 4 = 32
				// bytes, header included.
				int length = (((bytes[offset + 2] & 0xFF) << 8 | (bytes[offset + 3] & 0xFF)) + 1) * 4;
				// With the padding flag set, the packet's last byte says how many padding bytes to
				// drop from the payload.
				int payloadLength = length - 4 - ((first & 0x20) != 0 ? bytes[offset + length - 1] & 0xFF : 0);
				RTCPPacket packet = create(bytes[offset + 1] & 0xFF, count);
				if (packet != null)
				{
					// slice gives the reader a buffer that starts at 0 and ends with this payload,
					// so reading all remaining bytes never runs into the next packet.
					packet.readPayload(ByteBuffer.wrap(bytes, offset + 4, payloadLength).slice(), count);
					packets.add(packet);
				}
				// Packets of unknown types still move the offset by their length, so the packets
				// after them are read.
				offset += length;
			}
		}
		catch (RuntimeException ex)
		{
			// A length beyond the array, a bad padding count or a payload too short for its reader
			// throws, and the whole compound packet gives null.
			return null;
		}
		return packets.toArray(new RTCPPacket[0]);
	}

	private static RTCPPacket create(int packetType, int count)
	{
		switch (packetType)
		{
			case 200:
				return new RTCPSrPacket();
			case 201:
				return new RTCPRrPacket();
			case 202:
				return new RTCPSdesPacket();
			case 203:
				return new RTCPByePacket();
			case 204:
				return new RTCPAppPacket();
			case 205:
				return count == 1 ? new RTCPGenericNackPacket() : null;
			case 206:
				switch (count)
				{
					case 1:
						return new RTCPPliPacket();
					case 2:
						return new RTCPSliPacket();
					case 3:
						return new RTCPRpsiPacket();
					case 15:
						return new RTCPAfbPacket();
				}
		}
		return null;
	}

	/**
	 * Writes the packets one after the other as one compound packet.
	 */
	public static byte[] getBytes(RTCPPacket[] packets)
	{
		ArrayList<byte[]> payloads = new ArrayList<byte[]>();
		int length = 0;
		for (RTCPPacket packet : packets)
		{
			byte[] payload = packet.getPayloadBytes();
			payloads.add(payload);
			length += 4 + payload.length;
		}
		ByteBuffer buffer = ByteBuffer.allocate(length);
		for (int i = 0; i < packets.length; i++)
		{
			byte[] payload = payloads.get(i);
			// 0x80 is version 2 with the padding flag clear; the count must fit in the low 5 bits.
			buffer.put((byte)(0x80 | packets[i].getCount()));
			buffer.put((byte)packets[i].getPacketType());
			// Since the 4-byte header is one word, payload length / 4 equals total words minus
			// one, which requires a payload that is a multiple of 4.
			buffer.putShort((short)(payload.length / 4));
			buffer.put(payload);
		}
		return buffer.array();
	}

	static long readUnsigned32(ByteBuffer buffer)
	{
		// The mask keeps the value unsigned: 0xFFFFFFFF reads as 4294967295, not -1.
		return buffer.getInt() & 0xFFFFFFFFL;
	}

	/**
	 * The length rounded up to a multiple of 4.
	 */
	static int pad(int length)
	{
		// 5 gives 8, 8 stays 8 and 0 stays 0.
		return (length + 3) & ~3;
	}
}
