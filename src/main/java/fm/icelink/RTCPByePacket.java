/*
 * Reads and writes the payload of an RTCP goodbye: one 32-bit SSRC or CSRC per leaving source,
 * whose count travels in the header's 5-bit count field, then an optional reason.
 * RTCPPacket.parseBytes calls readPayload with that count, and RTCPPacket.getBytes puts the header
 * before the bytes from getPayloadBytes.
 */
package fm.icelink;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * A goodbye packet (RFC 3550, section 6.6): the sources leaving and an optional reason.
 */
public class RTCPByePacket extends RTCPPacket
{
	private long[] _synchronizationAndContributingSources = new long[0];
	private String _reasonForLeaving;

	RTCPByePacket()
	{
	}

	public RTCPByePacket(long[] synchronizationAndContributingSources)
	{
		_synchronizationAndContributingSources = synchronizationAndContributingSources;
	}

	public long[] getSynchronizationAndContributingSources()
	{
		return _synchronizationAndContributingSources;
	}

	public void setSynchronizationAndContributingSources(long[] value)
	{
		_synchronizationAndContributingSources = value;
	}

	/**
	 * The reason, or null for none.
	 */
	public String getReasonForLeaving()
	{
		return _reasonForLeaving;
	}

	public void setReasonForLeaving(String value)
	{
		_reasonForLeaving = value;
	}

	@Override
	int getPacketType()
	{
		return 203;
	}

	@Override
	int getCount()
	{
		// The number of sources becomes the header's count, so readPayload gets it back as the
		// count argument.
		return _synchronizationAndContributingSources.length;
	}

	@Override
	void readPayload(ByteBuffer payload, int count)
	{
		_synchronizationAndContributingSources = new long[count];
		for (int i = 0; i < count; i++)
		{
			_synchronizationAndContributingSources[i] = readUnsigned32(payload);
		}
		if (payload.hasRemaining())
		{
			// The reason is one unsigned length byte followed by that many UTF-8 bytes; without
			// remaining bytes it stays null.
			byte[] reason = new byte[payload.get() & 0xFF];
			payload.get(reason);
			_reasonForLeaving = new String(reason, StandardCharsets.UTF_8);
		}
	}

	@Override
	byte[] getPayloadBytes()
	{
		byte[] reason = _reasonForLeaving == null ? null : _reasonForLeaving.getBytes(StandardCharsets.UTF_8);
		int length = 4 * getCount();
		// Without a reason the payload is 4 bytes per source. With two sources and the reason
		// "done": 8 + 1 + 4 = 13, padded to 16 with zeros.
		ByteBuffer buffer = ByteBuffer.allocate(reason == null ? length : pad(length + 1 + reason.length));
		for (long source : _synchronizationAndContributingSources)
		{
			buffer.putInt((int)source);
		}
		if (reason != null)
		{
			buffer.put((byte)reason.length).put(reason);
		}
		return buffer.array();
	}
}
