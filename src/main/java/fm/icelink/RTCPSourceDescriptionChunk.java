/*
 * Encodes and decodes one SDES chunk. read takes the SSRC, then type, length and text triples
 * until a zero type byte, then skips padding. getBytes writes the same layout and leaves the null
 * item and padding as the buffer's unwritten zero bytes.
 */
package fm.icelink;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * One SDES chunk: a source's SSRC and its items, ended by a null item and padded to 4 bytes.
 */
public class RTCPSourceDescriptionChunk
{
	private long _synchronizationSource;
	private RTCPSourceDescriptionItem[] _sourceDescriptionItems = new RTCPSourceDescriptionItem[0];

	static RTCPSourceDescriptionChunk read(ByteBuffer buffer)
	{
		RTCPSourceDescriptionChunk chunk = new RTCPSourceDescriptionChunk();
		chunk._synchronizationSource = RTCPPacket.readUnsigned32(buffer);
		ArrayList<RTCPSourceDescriptionItem> items = new ArrayList<RTCPSourceDescriptionItem>();
		byte type;
		// A zero type byte is the null item that ends the list, and reading it consumes that byte.
		while ((type = buffer.get()) != 0)
		{
			byte[] text = new byte[buffer.get() & 0xFF];
			buffer.get(text);
			RTCPSourceDescriptionItem item = new RTCPSourceDescriptionItem();
			item.setType(type);
			item.setText(new String(text, StandardCharsets.UTF_8));
			items.add(item);
		}
		// Clamping at the limit keeps a last chunk without full padding from throwing.
		buffer.position(Math.min(RTCPPacket.pad(buffer.position()), buffer.limit()));
		chunk._sourceDescriptionItems = items.toArray(new RTCPSourceDescriptionItem[0]);
		return chunk;
	}

	byte[] getBytes()
	{
		byte[][] texts = new byte[_sourceDescriptionItems.length][];
		// Four bytes of SSRC plus one for the null item, and each item adds its type and length
		// bytes. For one item with text "ab", that gives 5 + 2 + 2 = 9.
		int length = 5;
		for (int i = 0; i < texts.length; i++)
		{
			texts[i] = _sourceDescriptionItems[i].getText().getBytes(StandardCharsets.UTF_8);
			length += 2 + texts[i].length;
		}
		ByteBuffer buffer = ByteBuffer.allocate(RTCPPacket.pad(length));
		buffer.putInt((int)_synchronizationSource);
		for (int i = 0; i < texts.length; i++)
		{
			buffer.put(_sourceDescriptionItems[i].getType()).put((byte)texts[i].length).put(texts[i]);
		}
		return buffer.array();
	}

	public long getSynchronizationSource()
	{
		return _synchronizationSource;
	}

	public void setSynchronizationSource(long value)
	{
		_synchronizationSource = value;
	}

	public RTCPSourceDescriptionItem[] getSourceDescriptionItems()
	{
		return _sourceDescriptionItems;
	}

	public void setSourceDescriptionItems(RTCPSourceDescriptionItem[] value)
	{
		_sourceDescriptionItems = value;
	}
}
