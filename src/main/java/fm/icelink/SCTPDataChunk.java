package fm.icelink;

import java.nio.ByteBuffer;

/**
 * An SCTP DATA chunk (RFC 4960, section 3.3.1): one message or one fragment of it, with the
 * bookkeeping SCTPAssociation keeps while an outbound chunk waits for its acknowledgement.
 */
class SCTPDataChunk
{
	/**
	 * The B (beginning) flag bit of a DATA chunk. A message sent in one chunk carries both B and
	 * E, flags 3.
	 */
	static final int Beginning = 2;
	/**
	 * The E (ending) flag bit. The last fragment of a message carries it.
	 */
	static final int Ending = 1;

	private int _flags;
	private int _tsn;
	private int _streamId;
	private int _sequenceNumber;
	private long _payloadType;
	private byte[] _data;
	private SendSCTPArgs _sendArgs;
	private boolean _isSent;
	private boolean _isAcked;
	private int _missCount;

	SCTPDataChunk(int flags, int tsn, int streamId, int sequenceNumber, long payloadType, byte[] data)
	{
		_flags = flags;
		_tsn = tsn;
		_streamId = streamId;
		_sequenceNumber = sequenceNumber;
		_payloadType = payloadType;
		_data = data;
	}

	/**
	 * Reads a chunk from its flags and its value (the bytes after the 4-byte chunk header).
	 */
	static SCTPDataChunk parse(int flags, ByteBuffer value)
	{
		// The value starts with 12 fixed bytes (TSN, stream id, stream sequence number, payload
		// protocol id). The rest is user data. A value shorter than 12 bytes throws here.
		byte[] data = new byte[value.limit() - 12];
		value.position(12);
		value.get(data);
		// The absolute reads assume index 0 is the first byte of the value. Masks read stream id
		// and sequence number as unsigned 16-bit (0xFFFF gives 65535, not -1) and the payload type
		// as unsigned 32-bit.
		return new SCTPDataChunk(flags, value.getInt(0), value.getShort(4) & 0xffff, value.getShort(6) & 0xffff, value.getInt(8) & 0xffffffffL, data);
	}

	byte[] toBytes()
	{
		ByteBuffer value = ByteBuffer.allocate(12 + _data.length);
		// Inverse of parse. The casts keep only the low 16 or 32 bits.
		value.putInt(_tsn).putShort((short)_streamId).putShort((short)_sequenceNumber).putInt((int)_payloadType).put(_data);
		// Chunk type 0 is DATA.
		return SCTPAssociation.chunk(0, _flags, value.array());
	}

	int getFlags()
	{
		return _flags;
	}

	int getTsn()
	{
		return _tsn;
	}

	int getStreamId()
	{
		return _streamId;
	}

	long getPayloadType()
	{
		return _payloadType;
	}

	byte[] getData()
	{
		return _data;
	}

	/**
	 * The send to report once this chunk, the last fragment of its message, is acknowledged.
	 */
	SendSCTPArgs getSendArgs()
	{
		return _sendArgs;
	}

	void setSendArgs(SendSCTPArgs value)
	{
		_sendArgs = value;
	}

	boolean getIsSent()
	{
		return _isSent;
	}

	void setIsSent(boolean value)
	{
		_isSent = value;
	}

	/**
	 * Whether the last SACK reported the chunk in a gap block.
	 */
	boolean getIsAcked()
	{
		return _isAcked;
	}

	void setIsAcked(boolean value)
	{
		_isAcked = value;
	}

	/**
	 * Counts one more SACK that acknowledged a later chunk but not this one; returns the new count.
	 */
	int incrementMissCount()
	{
		// Pre-increment, so the first missing SACK returns 1.
		return ++_missCount;
	}
}
