/*
 * Holds an SDES packet's chunks and converts them to and from payload bytes. readPayload reads as
 * many chunks as the header count gives, each through RTCPSourceDescriptionChunk.read, and
 * getPayloadBytes joins each chunk's getBytes in array order.
 */
package fm.icelink;

import java.nio.ByteBuffer;

/**
 * A source description packet (RFC 3550, section 6.5): one chunk of items per source.
 */
public class RTCPSdesPacket extends RTCPPacket
{
	private RTCPSourceDescriptionChunk[] _sourceDescriptionChunks = new RTCPSourceDescriptionChunk[0];

	public RTCPSourceDescriptionChunk[] getSourceDescriptionChunks()
	{
		return _sourceDescriptionChunks;
	}

	public void setSourceDescriptionChunks(RTCPSourceDescriptionChunk[] value)
	{
		_sourceDescriptionChunks = value;
	}

	@Override
	int getPacketType()
	{
		return 202;
	}

	@Override
	int getCount()
	{
		// The header count is the number of chunks, so it always follows the array set last.
		return _sourceDescriptionChunks.length;
	}

	@Override
	void readPayload(ByteBuffer payload, int count)
	{
		_sourceDescriptionChunks = new RTCPSourceDescriptionChunk[count];
		for (int i = 0; i < count; i++)
		{
			_sourceDescriptionChunks[i] = RTCPSourceDescriptionChunk.read(payload);
		}
	}

	@Override
	byte[] getPayloadBytes()
	{
		// Each chunk is encoded once and its size summed, so the buffer is allocated at the exact
		// total before copying.
		byte[][] chunks = new byte[_sourceDescriptionChunks.length][];
		int length = 0;
		for (int i = 0; i < chunks.length; i++)
		{
			chunks[i] = _sourceDescriptionChunks[i].getBytes();
			length += chunks[i].length;
		}
		ByteBuffer buffer = ByteBuffer.allocate(length);
		for (byte[] chunk : chunks)
		{
			buffer.put(chunk);
		}
		return buffer.array();
	}
}
