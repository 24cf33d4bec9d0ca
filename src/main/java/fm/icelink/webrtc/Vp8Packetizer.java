package fm.icelink.webrtc;

import fm.icelink.RTPPacket;

import java.io.ByteArrayOutputStream;

/**
 * The VP8 RTP payload (RFC 7741). A frame is split across packets of at most MaxPayload bytes,
 * each opened by a one-byte payload descriptor whose S bit marks the frame's first packet
 * (partition 0); the sender sets the marker bit on the last. An instance reassembles the frames
 * of one sender.
 */
final class Vp8Packetizer
{
	static final int MaxPayload = 1100;

	private final ByteArrayOutputStream _frame = new ByteArrayOutputStream();
	private boolean _assembling;
	private long _timestamp;
	private int _sequenceNumber;

	/**
	 * The payloads, descriptor included, that carry a frame, in order.
	 */
	static byte[][] packetize(byte[] frame)
	{
		// One byte of each payload is the descriptor, so a payload carries at most 1099 frame
		// bytes. A 2500-byte frame gives 3 payloads of 1099, 1099 and 302 bytes. An empty frame
		// gives none.
		int chunk = MaxPayload - 1;
		byte[][] payloads = new byte[(frame.length + chunk - 1) / chunk][];
		for (int i = 0; i < payloads.length; i++)
		{
			int length = Math.min(chunk, frame.length - i * chunk);
			payloads[i] = new byte[length + 1];
			// S set and partition index 0 on the first payload only. The later payloads carry a
			// zero descriptor.
			payloads[i][0] = (byte)(i == 0 ? 0x10 : 0);
			System.arraycopy(frame, i * chunk, payloads[i], 1, length);
		}
		return payloads;
	}

	/**
	 * Adds a received packet to the frame being reassembled and returns the frame once the packet
	 * with the marker bit completes it, else null. A packet that does not directly follow the
	 * previous one of its frame (same timestamp, next sequence number) drops the frame until the
	 * next frame starts.
	 */
	byte[] depacketize(RTPPacket packet)
	{
		byte[] payload = packet.getPayload();
		int sequenceNumber = packet.getSequenceNumber();
		// The mask takes the S bit and the three partition-index bits. Only a start of partition 0
		// opens a frame, discarding any frame left half built.
		if ((payload[0] & 0x17) == 0x10)
		{
			_frame.reset();
			_assembling = true;
			_timestamp = packet.getTimestamp();
		}
		else if (!_assembling || packet.getTimestamp() != _timestamp || RTPPacket.getSequenceNumberDelta(sequenceNumber, _sequenceNumber) != 1)
		{
			_assembling = false;
			return null;
		}
		// The next packet of the frame must carry this number plus one.
		_sequenceNumber = sequenceNumber;
		int offset = descriptorLength(payload);
		_frame.write(payload, offset, payload.length - offset);
		if (!packet.getMarker())
		{
			return null;
		}
		_assembling = false;
		return _frame.toByteArray();
	}

	/**
	 * The length of a payload descriptor with its optional extension octets: X announces the
	 * I, L, T and K flags; I a one- or (M bit) two-byte PictureID, L the TL0PICIDX, T or K the
	 * TID/KEYIDX octet.
	 */
	private static int descriptorLength(byte[] payload)
	{
		int length = 1;
		if ((payload[0] & 0x80) != 0)
		{
			int flags = payload[length++];
			if ((flags & 0x80) != 0)
			{
				// The M bit in the first PictureID octet selects the two-byte form.
				length += (payload[length] & 0x80) != 0 ? 2 : 1;
			}
			if ((flags & 0x40) != 0)
			{
				length++;
			}
			// T and K share a single octet.
			if ((flags & 0x30) != 0)
			{
				length++;
			}
		}
		return length;
	}
}
