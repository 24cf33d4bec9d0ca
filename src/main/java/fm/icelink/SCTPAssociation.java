package fm.icelink;

import fm.DoubleAction;
import fm.EmptyAction;
import fm.LockedRandomizer;
import fm.Log;
import fm.SingleAction;
import fm.StringExtensions;
import fm.TimeoutTimer;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.zip.CRC32C;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * An SCTP association (RFC 4960) carried in DTLS application data (RFC 8261). The DTLS client
 * side starts it with INIT; the other side answers statelessly with a signed state cookie.
 * Messages are split into DATA chunks of at most 1200 bytes, sent within the peer's receive
 * window (at most 128 KB in flight, no congestion control), acknowledged by SACKs with gap
 * blocks, retransmitted on timeout (RTO 1 s, doubled on each expiry up to 60 s, back to 1 s when
 * new data is acknowledged; 8 setup and 10 data retries) and after three miss reports. Received
 * chunks are handed on strictly in TSN order (later ones wait for the gap to fill); the sender
 * gives the fragments of a message consecutive TSNs and each stream's messages rising TSNs, so
 * this delivers every stream in order.
 * Callbacks run outside the association's lock, one at a time and in order, on a thread that
 * called in or on a timer thread.
 */
public class SCTPAssociation
{
	/**
	 * Chunk type values of RFC 4960, section 3.2; types not listed here reach the default case in
	 * receiveChunk.
	 */
	private static final int DataChunk = 0;
	private static final int InitChunk = 1;
	private static final int InitAckChunk = 2;
	private static final int SackChunk = 3;
	private static final int HeartbeatChunk = 4;
	private static final int HeartbeatAckChunk = 5;
	private static final int AbortChunk = 6;
	private static final int ShutdownChunk = 7;
	private static final int ShutdownAckChunk = 8;
	private static final int ErrorChunk = 9;
	private static final int CookieEchoChunk = 10;
	private static final int CookieAckChunk = 11;
	private static final int ShutdownCompleteChunk = 14;

	/**
	 * The parameter type of the state cookie inside INIT ACK.
	 */
	private static final int StateCookieParameter = 7;

	// Phases of RFC 4960 section 4; a server stays Idle until a valid COOKIE ECHO arrives.
	private static final int Idle = 0;
	private static final int CookieWait = 1;
	private static final int CookieEchoed = 2;
	private static final int Established = 3;
	private static final int Closed = 4;

	/**
	 * A full DATA packet is 12 + 16 + 1200 = 1228 bytes before DTLS adds its own overhead.
	 */
	private static final int MaxFragmentSize = 1200;
	/**
	 * The advertised receive window (1 MB); each SACK subtracts the bytes still buffered.
	 */
	private static final int ReceiveWindow = 1 << 20;
	/**
	 * Caps the bytes in flight at 128 KB, however large the peer's window.
	 */
	private static final int SendWindow = 1 << 17;
	private static final int RtoInitial = 1000;
	private static final int RtoMax = 60000;
	private static final int MaxInitRetransmits = 8;
	private static final int MaxRetransmits = 10;
	private static final long CookieLifetime = 60000;
	/**
	 * 32 bytes of fields followed by a 32-byte HMAC-SHA256 of them.
	 */
	private static final int CookieLength = 64;

	private Object _lock = new Object();
	private boolean _isClient;
	private int _localPort;
	private int _remotePort;
	private int _streamCount;
	private long _maxMessageSize;
	private SingleAction<byte[]> _onSendPacket;
	private DoubleAction<SCTPMessage, Integer> _onMessage;
	private EmptyAction _onStateChange;
	/**
	 * Random per association, so only cookies signed by this association verify.
	 */
	private byte[] _cookieKey = new byte[32];

	/**
	 * Volatile because getState and getIsClosed read these without the lock.
	 */
	private volatile ICESctpInitializationState _state = ICESctpInitializationState.New;
	private volatile int _phase = Idle;
	private int _localTag;
	private int _peerTag;
	private byte[] _setupPacket;

	// sending
	private int _nextTsn;
	private int _lastCumulativeAck;
	private long _peerWindow;
	private int _outboundStreams;
	/**
	 * char is unsigned 16-bit, so each stream's sequence number wraps from 65535 to 0 like the
	 * SSN.
	 */
	private char[] _sequenceNumbers;
	private ArrayList<SCTPDataChunk> _outbound = new ArrayList<SCTPDataChunk>();
	private boolean _shutdownReceived;

	// receiving
	private int _cumulativeTsn;
	private HashMap<Integer, SCTPDataChunk> _received = new HashMap<Integer, SCTPDataChunk>();
	private HashMap<Integer, ByteArrayOutputStream> _fragments = new HashMap<Integer, ByteArrayOutputStream>();
	/**
	 * Bytes held out of order or in partial messages; they shrink the window advertised in SACKs.
	 */
	private int _bufferedBytes;

	// one timer: T1-init / T1-cookie while setting up, T3-rtx once established
	private TimeoutTimer _timer;
	/**
	 * Bumped on every start and stop, so a timer that fires late sees a different id and does
	 * nothing.
	 */
	private int _timerId;
	private int _rto = RtoInitial;
	private int _errorCount;

	// packets to send and callbacks to raise once the lock is released
	private ArrayList<Runnable> _actions = new ArrayList<Runnable>();
	private boolean _isFlushing;

	/**
	 * Creates an association.
	 * @param isClient Whether this side starts the association (the DTLS client, RFC 8261).
	 * @param localPort The local SCTP port (the SDP sctpmap / sctp-port, 5000 by default).
	 * @param remotePort The remote SCTP port.
	 * @param streamCount The number of inbound and outbound streams offered (channels).
	 * @param maxMessageSize The largest message send accepts, in bytes; 0 for no limit.
	 * @param onSendPacket Sends one SCTP packet (as DTLS application data).
	 * @param onMessage Receives each whole message with its stream id (the channel index).
	 * @param onStateChange Called when the association is established (getState() is Completed),
	 *        when setup fails (Failed) and when the association closes (getIsClosed() is true).
	 */
	public SCTPAssociation(boolean isClient, int localPort, int remotePort, int streamCount, long maxMessageSize, SingleAction<byte[]> onSendPacket, DoubleAction<SCTPMessage, Integer> onMessage, EmptyAction onStateChange)
	{
		_isClient = isClient;
		_localPort = localPort;
		_remotePort = remotePort;
		// Clamped to 1-65535 so the count fits the unsigned 16-bit stream fields of INIT.
		_streamCount = Math.max(1, Math.min(streamCount, 65535));
		_maxMessageSize = maxMessageSize;
		_onSendPacket = onSendPacket;
		_onMessage = onMessage;
		_onStateChange = onStateChange;
		LockedRandomizer.nextBytes(_cookieKey);
	}

	/**
	 * New until start, Running while the association is set up, then Completed or Failed. A closed
	 * association keeps Completed if it was established (see getIsClosed).
	 */
	public ICESctpInitializationState getState()
	{
		return _state;
	}

	public boolean getIsClosed()
	{
		return _phase == Closed;
	}

	/**
	 * Starts the association: the client sends INIT; the server waits for the client's INIT.
	 */
	public void start()
	{
		synchronized (_lock)
		{
			if (_state != ICESctpInitializationState.New)
			{
				return;
			}
			_state = ICESctpInitializationState.Running;
			if (_isClient)
			{
				// The lower bound of 1 keeps 0 free to mean no tag yet; receiveChunk and close
				// test for it.
				_localTag = LockedRandomizer.next(1, Integer.MAX_VALUE);
				_nextTsn = LockedRandomizer.next(Integer.MAX_VALUE);
				// Nothing is acknowledged yet; acknowledge ignores any cumulative ack below this.
				_lastCumulativeAck = _nextTsn - 1;
				_setupPacket = packet(0, chunk(InitChunk, 0, initValue(_localTag, _nextTsn, null)));
				_phase = CookieWait;
				// Kept in _setupPacket so each T1-init expiry resends the same INIT.
				queueSend(_setupPacket);
				startTimer();
			}
		}
		flush();
	}

	/**
	 * Handles one SCTP packet from the peer. Packets with a bad checksum or verification tag are
	 * dropped.
	 */
	public void receive(byte[] packet)
	{
		synchronized (_lock)
		{
			try
			{
				ByteBuffer buffer = ByteBuffer.wrap(packet);
				// A packet needs the 12-byte common header and at least one 4-byte chunk header.
				if (packet.length < 16 || buffer.getInt(8) != checksum(packet))
				{
					return;
				}
				int tag = buffer.getInt(4);
				boolean hasData = false;
				for (int offset = 12; offset + 4 <= packet.length; )
				{
					int type = packet[offset] & 0xff;
					int length = buffer.getShort(offset + 2) & 0xffff;
					// A chunk length shorter than its header or past the packet end stops reading;
					// earlier chunks stay processed.
					if (length < 4 || offset + length > packet.length)
					{
						break;
					}
					ByteBuffer value = ByteBuffer.wrap(packet, offset + 4, length - 4).slice();
					if (!receiveChunk(type, packet[offset + 1] & 0xff, value, tag))
					{
						break;
					}
					hasData |= type == DataChunk;
					// Chunks are padded to 4 bytes, but their length field excludes the padding.
					offset += (length + 3) & ~3;
				}
				if (hasData && _phase == Established)
				{
					// Every packet carrying DATA, duplicates included, is acknowledged at once, so
					// the peer learns of gaps without delay.
					queueSend(packet(_peerTag, sackChunk()));
				}
			}
			catch (Exception ex)
			{
				// A chunk value too short for its fields throws; the rest of the packet is
				// dropped, but actions already queued still run.
				Log.debug("Dropped a malformed SCTP packet.", ex);
			}
		}
		flush();
	}

	/**
	 * Sends the args' message on stream args.getChannelIndex() with the message's payload type.
	 * Success is raised once every fragment is acknowledged; failure if the association is not
	 * established, the message is empty or larger than the maximum message size, the stream was
	 * not negotiated, or the association closes first.
	 */
	public void send(SendSCTPArgs args)
	{
		Exception error = null;
		synchronized (_lock)
		{
			byte[] payload = args.getMessage().getPayload();
			int streamId = args.getChannelIndex();
			if (_phase != Established || _shutdownReceived)
			{
				error = new Exception("The SCTP association is not established.");
			}
			else if (payload == null || payload.length == 0)
			{
				error = new Exception("SCTP cannot send an empty message.");
			}
			else if (_maxMessageSize > 0 && payload.length > _maxMessageSize)
			{
				error = new Exception(StringExtensions.format("The message is larger than the maximum SCTP message size of {0} bytes.", _maxMessageSize));
			}
			else if (streamId < 0 || streamId >= _outboundStreams)
			{
				error = new Exception(StringExtensions.format("SCTP stream {0} was not negotiated.", streamId));
			}
			else
			{
				// All fragments of a message share one stream sequence number and get consecutive
				// TSNs under the lock. A 3000-byte message becomes 1200, 1200 and 600 bytes,
				// flagged B, none and E.
				int sequenceNumber = _sequenceNumbers[streamId]++;
				for (int offset = 0; offset < payload.length; offset += MaxFragmentSize)
				{
					int end = Math.min(offset + MaxFragmentSize, payload.length);
					int flags = (offset == 0 ? SCTPDataChunk.Beginning : 0) | (end == payload.length ? SCTPDataChunk.Ending : 0);
					SCTPDataChunk chunk = new SCTPDataChunk(flags, _nextTsn++, streamId, sequenceNumber, args.getMessage().getPayloadType(), Arrays.copyOfRange(payload, offset, end));
					if (end == payload.length)
					{
						// Only the last fragment carries the args, so success is raised once the
						// whole message is acknowledged.
						chunk.setSendArgs(args);
					}
					_outbound.add(chunk);
				}
				sendQueued();
			}
		}
		if (error != null)
		{
			args.raiseFailure(null, null, error);
		}
		flush();
	}

	/**
	 * Closes the association and stops its timer: an established association with nothing left
	 * to acknowledge sends SHUTDOWN (and answers the peer's SHUTDOWN ACK), any other one that knows
	 * the peer's tag sends ABORT. Sends still waiting for acknowledgement fail.
	 */
	public void close()
	{
		synchronized (_lock)
		{
			if (_phase == Closed)
			{
				return;
			}
			if (_phase == Established && _outbound.isEmpty())
			{
				// SHUTDOWN carries our cumulative TSN. The association counts as closed at once,
				// and a later SHUTDOWN ACK is still answered with SHUTDOWN COMPLETE.
				queueSend(packet(_peerTag, chunk(ShutdownChunk, 0, ByteBuffer.allocate(4).putInt(_cumulativeTsn).array())));
			}
			else if (_peerTag != 0)
			{
				queueSend(packet(_peerTag, chunk(AbortChunk, 0, null)));
			}
			closeInternal(new Exception("The SCTP association was closed."));
		}
		flush();
	}

	/**
	 * Handles one chunk; returns false to stop reading the packet.
	 */
	private boolean receiveChunk(int type, int flags, ByteBuffer value, int tag) throws Exception
	{
		if (type == InitChunk)
		{
			// INIT travels alone, with tag 0.
			if (tag == 0 && !_isClient)
			{
				receiveInit(value);
			}
			// Returning false drops any chunks bundled after INIT.
			return false;
		}
		if (type == CookieEchoChunk)
		{
			// Checked before the tag test: an idle server has no local tag yet, so the tag is
			// matched against the cookie instead.
			return receiveCookieEcho(value, tag);
		}
		// ABORT and SHUTDOWN COMPLETE with the T bit carry the peer's own tag (RFC 4960, 8.5.1).
		boolean reflected = (flags & 1) != 0 && (type == AbortChunk || type == ShutdownCompleteChunk);
		// Until setup provides a local tag, every other chunk is dropped.
		if (_localTag == 0 || tag != (reflected ? _peerTag : _localTag))
		{
			return false;
		}
		switch (type)
		{
			case DataChunk:
				// DATA arriving before establishment is dropped, and no SACK goes out for it.
				if (_phase == Established)
				{
					receiveData(SCTPDataChunk.parse(flags, value));
				}
				break;
			case InitAckChunk:
				receiveInitAck(value);
				break;
			case SackChunk:
				if (_phase == Established)
				{
					acknowledge(value.getInt(0), value);
				}
				break;
			case HeartbeatChunk:
				// The heartbeat info is echoed back unchanged.
				queueSend(packet(_peerTag, chunk(HeartbeatAckChunk, 0, bytes(value, 0, value.limit()))));
				break;
			case AbortChunk:
				closeInternal(new Exception("The SCTP association was aborted by the peer."));
				// Nothing after ABORT in the packet is read.
				return false;
			case ShutdownChunk:
				receiveShutdown(value.getInt(0));
				break;
			case ShutdownAckChunk:
				queueSend(packet(_peerTag, chunk(ShutdownCompleteChunk, 0, null)));
				closeInternal(new Exception("The SCTP association was shut down."));
				break;
			case ShutdownCompleteChunk:
				closeInternal(new Exception("The SCTP association was shut down."));
				break;
			case CookieAckChunk:
				if (_phase == CookieEchoed)
				{
					establish();
				}
				break;
			case HeartbeatAckChunk:
			case ErrorChunk:
				break;
			default:
				// Unknown chunks whose high bit is set are skipped; the others end the packet.
				return (type & 0x80) != 0;
		}
		return true;
	}

	/**
	 * Answers INIT with INIT ACK without keeping state: everything needed to build the association
	 * goes into the signed cookie.
	 */
	private void receiveInit(ByteBuffer value) throws Exception
	{
		int peerTag = value.getInt(0);
		// A fresh tag per INIT; nothing is stored, so a repeated INIT simply gets a new cookie.
		int localTag = LockedRandomizer.next(1, Integer.MAX_VALUE);
		ByteBuffer cookie = ByteBuffer.allocate(CookieLength);
		// Cookie layout: time at 0, our tag 8, peer tag 12, our initial TSN 16, peer initial TSN
		// 20, outbound streams 24, peer window 28, signature 32.
		cookie.putLong(System.currentTimeMillis()).putInt(localTag).putInt(peerTag);
		cookie.putInt(LockedRandomizer.next(Integer.MAX_VALUE)).putInt(value.getInt(12));
		// Outbound streams are limited by the peer's inbound stream count at offset 10 of INIT.
		cookie.putInt(Math.min(_streamCount, value.getShort(10) & 0xffff)).putInt(value.getInt(4));
		cookie.put(sign(cookie.array()));
		// INIT ACK goes out under the peer's tag; cookie bytes 16 to 19 hold our initial TSN.
		queueSend(packet(peerTag, chunk(InitAckChunk, 0, initValue(localTag, cookie.getInt(16), cookie.array()))));
	}

	private void receiveInitAck(ByteBuffer value)
	{
		if (_phase != CookieWait)
		{
			// Duplicate INIT ACKs after the first are ignored.
			return;
		}
		_peerTag = value.getInt(0);
		_peerWindow = value.getInt(4) & 0xffffffffL;
		_outboundStreams = Math.min(_streamCount, value.getShort(10) & 0xffff);
		_cumulativeTsn = value.getInt(12) - 1;
		byte[] cookie = null;
		// Optional parameters start after the 16 fixed bytes and are each padded to 4 bytes.
		for (int offset = 16; offset + 4 <= value.limit(); )
		{
			int length = value.getShort(offset + 2) & 0xffff;
			if (length < 4)
			{
				break;
			}
			if ((value.getShort(offset) & 0xffff) == StateCookieParameter)
			{
				cookie = bytes(value, offset + 4, length - 4);
			}
			offset += (length + 3) & ~3;
		}
		_setupPacket = packet(_peerTag, chunk(CookieEchoChunk, 0, cookie));
		_phase = CookieEchoed;
		queueSend(_setupPacket);
		stopTimer();
		// T1-cookie gets its own retry count and backoff starting from 1 s.
		_errorCount = 0;
		_rto = RtoInitial;
		startTimer();
	}

	/**
	 * Checks the cookie and builds the association from it; a repeated COOKIE ECHO for the
	 * established association (its COOKIE ACK was lost) is answered again.
	 */
	private boolean receiveCookieEcho(ByteBuffer value, int tag) throws Exception
	{
		byte[] cookie = bytes(value, 0, value.limit());
		// The HMAC over bytes 0-31 must match bytes 32-63; MessageDigest.isEqual takes the same
		// time wherever they differ.
		if (_isClient || cookie.length != CookieLength || !MessageDigest.isEqual(sign(cookie), Arrays.copyOfRange(cookie, 32, CookieLength)))
		{
			return false;
		}
		ByteBuffer fields = ByteBuffer.wrap(cookie);
		int localTag = fields.getInt(8);
		// The packet must carry the tag this side chose in INIT ACK.
		if (tag != localTag)
		{
			return false;
		}
		if (_phase == Idle)
		{
			// Only a cookie that creates the association is checked for age; a resent one for the
			// established association is not.
			if (System.currentTimeMillis() - fields.getLong(0) > CookieLifetime)
			{
				return false;
			}
			_localTag = localTag;
			_peerTag = fields.getInt(12);
			_nextTsn = fields.getInt(16);
			_lastCumulativeAck = _nextTsn - 1;
			_cumulativeTsn = fields.getInt(20) - 1;
			_outboundStreams = fields.getInt(24);
			_peerWindow = fields.getInt(28) & 0xffffffffL;
		}
		else if (_phase != Established || localTag != _localTag)
		{
			return false;
		}
		// COOKIE ACK is queued before the state-change callback. The association is established
		// before returning, so DATA bundled after COOKIE ECHO passes the tag check and is
		// delivered.
		queueSend(packet(_peerTag, chunk(CookieAckChunk, 0, null)));
		if (_phase == Idle)
		{
			establish();
		}
		return true;
	}

	private void establish()
	{
		stopTimer();
		_phase = Established;
		_state = ICESctpInitializationState.Completed;
		_sequenceNumbers = new char[_outboundStreams];
		_setupPacket = null;
		_errorCount = 0;
		_rto = RtoInitial;
		raiseStateChange();
	}

	/**
	 * Takes a DATA chunk; chunks past a gap wait until it fills, then go on in TSN order.
	 */
	private void receiveData(SCTPDataChunk chunk)
	{
		int tsn = chunk.getTsn();
		// TSNs are compared by subtraction so the 32-bit wrap works: with cumulative TSN
		// Integer.MAX_VALUE, Integer.MIN_VALUE is 1 ahead. Old and duplicate chunks are dropped.
		if (tsn - _cumulativeTsn <= 0 || _received.containsKey(tsn))
		{
			return;
		}
		_received.put(tsn, chunk);
		_bufferedBytes += chunk.getData().length;
		SCTPDataChunk next;
		// With cumulative TSN 10 and 12 held, the arrival of 11 delivers 11 then 12 and moves the
		// cumulative TSN to 12.
		while ((next = _received.remove(_cumulativeTsn + 1)) != null)
		{
			_cumulativeTsn++;
			_bufferedBytes -= next.getData().length;
			deliver(next);
		}
	}

	/**
	 * Reassembles fragments per stream and raises each whole message.
	 */
	private void deliver(SCTPDataChunk chunk)
	{
		final int streamId = chunk.getStreamId();
		int flags = chunk.getFlags();
		byte[] data = chunk.getData();
		if ((flags & 3) != (SCTPDataChunk.Beginning | SCTPDataChunk.Ending))
		{
			// A beginning fragment discards any unfinished message on its stream; a middle or end
			// fragment with none started is dropped.
			if ((flags & SCTPDataChunk.Beginning) != 0)
			{
				_fragments.put(streamId, new ByteArrayOutputStream());
			}
			// Keying by stream is enough because delivery follows TSN order and a message's
			// fragments have consecutive TSNs.
			ByteArrayOutputStream fragments = _fragments.get(streamId);
			if (fragments == null)
			{
				return;
			}
			fragments.write(data, 0, data.length);
			_bufferedBytes += data.length;
			if ((flags & SCTPDataChunk.Ending) == 0)
			{
				return;
			}
			_fragments.remove(streamId);
			// Fragment bytes were counted as they arrived; the whole message releases them at
			// once.
			_bufferedBytes -= fragments.size();
			data = fragments.toByteArray();
		}
		final SCTPMessage message = new SCTPMessage(data, chunk.getPayloadType());
		_actions.add(() -> _onMessage.invoke(message, streamId));
	}

	/**
	 * A SACK for what was received: the cumulative TSN, the free window and the gap blocks.
	 */
	private byte[] sackChunk()
	{
		ArrayList<Integer> offsets = new ArrayList<Integer>();
		for (int tsn : _received.keySet())
		{
			// Gap offsets are relative to the cumulative TSN; held TSNs are always ahead of it.
			offsets.add(tsn - _cumulativeTsn);
		}
		Collections.sort(offsets);
		ByteBuffer value = ByteBuffer.allocate(12 + 4 * offsets.size());
		// The window never goes below 0, and the duplicate TSN count is always 0.
		value.putInt(_cumulativeTsn).putInt(Math.max(0, ReceiveWindow - _bufferedBytes)).putInt(0);
		int blocks = 0;
		// Runs of consecutive offsets merge: cumulative TSN 10 with 12, 13 and 15 held gives
		// blocks 2-3 and 5-5.
		for (int i = 0; i < offsets.size(); blocks++)
		{
			int start = offsets.get(i);
			int end = start;
			while (++i < offsets.size() && offsets.get(i) == end + 1)
			{
				end++;
			}
			value.putShort((short)start).putShort((short)end);
		}
		value.putShort(8, (short)blocks);
		// Sized for one block per TSN, then trimmed to the blocks actually written.
		return chunk(SackChunk, 0, Arrays.copyOf(value.array(), 12 + 4 * blocks));
	}

	/**
	 * Applies a cumulative acknowledgement and, for a SACK, its window and gap blocks: reports
	 * acknowledged messages, fast-retransmits chunks missed by three SACKs and sends what fits.
	 */
	private void acknowledge(int cumulativeAck, ByteBuffer sack)
	{
		// A SACK older than the last is ignored; an equal one still counts, since its gap blocks
		// drive fast retransmission.
		if (cumulativeAck - _lastCumulativeAck < 0)
		{
			return;
		}
		_lastCumulativeAck = cumulativeAck;
		int blocks = 0;
		if (sack != null)
		{
			_peerWindow = sack.getInt(4) & 0xffffffffL;
			blocks = sack.getShort(8) & 0xffff;
		}
		boolean progressed = false;
		// Only sent chunks at the front are released, so messages succeed in TSN order.
		while (!_outbound.isEmpty() && _outbound.get(0).getIsSent() && _outbound.get(0).getTsn() - cumulativeAck <= 0)
		{
			SendSCTPArgs args = _outbound.remove(0).getSendArgs();
			if (args != null)
			{
				_actions.add(() -> args.raiseSuccess(null, null));
			}
			progressed = true;
		}
		int highestAcked = cumulativeAck;
		for (SCTPDataChunk chunk : _outbound)
		{
			// Gap block bounds are inclusive offsets from the cumulative ack.
			int offset = chunk.getTsn() - cumulativeAck;
			boolean acked = false;
			for (int i = 0; i < blocks; i++)
			{
				acked |= offset >= (sack.getShort(12 + 4 * i) & 0xffff) && offset <= (sack.getShort(14 + 4 * i) & 0xffff);
			}
			// Recomputed on each SACK, so a chunk no longer reported counts as in flight again. A
			// SHUTDOWN has no blocks, so every flag clears, and the window stays as last set.
			chunk.setIsAcked(acked);
			if (acked)
			{
				highestAcked = chunk.getTsn();
			}
		}
		for (SCTPDataChunk chunk : _outbound)
		{
			if (chunk.getTsn() - highestAcked >= 0)
			{
				break;
			}
			// Exactly three misses below the highest gap-acked TSN trigger one fast
			// retransmission; further misses do not repeat it.
			if (!chunk.getIsAcked() && chunk.incrementMissCount() == 3)
			{
				queueSend(packet(_peerTag, chunk.toBytes()));
			}
		}
		if (progressed)
		{
			_errorCount = 0;
			_rto = RtoInitial;
			// Acknowledged new data resets the backoff; sendQueued restarts the timer if anything
			// is still in flight.
			stopTimer();
		}
		sendQueued();
		checkShutdown();
	}

	/**
	 * Sends queued chunks while they fit in the peer's window (one always may when none is in
	 * flight) and keeps the retransmission timer running while any is outstanding.
	 */
	private void sendQueued()
	{
		long inFlight = 0;
		for (SCTPDataChunk chunk : _outbound)
		{
			if (!chunk.getIsSent())
			{
				// With nothing in flight the next chunk always goes, even into a zero window, so a
				// closed window is probed instead of stalling. Sending stops at the first chunk
				// that does not fit, keeping TSN order.
				if (inFlight > 0 && inFlight + chunk.getData().length > Math.min(_peerWindow, SendWindow))
				{
					break;
				}
				chunk.setIsSent(true);
				queueSend(packet(_peerTag, chunk.toBytes()));
			}
			// Bytes in flight are sent chunks not yet gap-acked, including those sent in this
			// pass.
			if (!chunk.getIsAcked())
			{
				inFlight += chunk.getData().length;
			}
		}
		if (inFlight > 0 && _timer == null)
		{
			startTimer();
		}
	}

	/**
	 * After the peer's SHUTDOWN, waits for the outstanding data to be acknowledged, then answers
	 * with SHUTDOWN ACK and closes. Closed, it answers a repeated SHUTDOWN again.
	 */
	private void receiveShutdown(int cumulativeAck)
	{
		if (_phase == Closed)
		{
			// Our SHUTDOWN ACK was lost, so the peer repeats SHUTDOWN.
			queueSend(packet(_peerTag, chunk(ShutdownAckChunk, 0, null)));
		}
		else if (_phase == Established)
		{
			// Blocks new sends; queued data still goes out, and SHUTDOWN ACK waits until all of it
			// is acknowledged.
			_shutdownReceived = true;
			acknowledge(cumulativeAck, null);
		}
	}

	private void checkShutdown()
	{
		if (_shutdownReceived && _outbound.isEmpty() && _phase == Established)
		{
			queueSend(packet(_peerTag, chunk(ShutdownAckChunk, 0, null)));
			// No reason is needed: _outbound is empty, so no send fails.
			closeInternal(null);
		}
	}

	private void timeout(int timerId)
	{
		synchronized (_lock)
		{
			// A timer stopped or replaced after it fired has an old id.
			if (timerId != _timerId || _phase == Closed)
			{
				return;
			}
			_timer = null;
			// Backoff from 1 s runs 1, 2, 4, 8, 16, 32, 60, 60, 60 s. Setup fails on the ninth
			// expiry, about 243 s after sending; data fails on the eleventh.
			_rto = Math.min(_rto * 2, RtoMax);
			if (++_errorCount > (_phase == Established ? MaxRetransmits : MaxInitRetransmits))
			{
				closeInternal(new Exception("The SCTP peer stopped responding."));
			}
			else
			{
				if (_phase == Established)
				{
					for (SCTPDataChunk chunk : _outbound)
					{
						if (chunk.getIsSent() && !chunk.getIsAcked())
						{
							// Every sent, unacknowledged chunk is resent, not only the oldest.
							queueSend(packet(_peerTag, chunk.toBytes()));
						}
					}
				}
				else
				{
					// Resends INIT or COOKIE ECHO, whichever setup step is waiting.
					queueSend(_setupPacket);
				}
				startTimer();
			}
		}
		flush();
	}

	/**
	 * Ends the association: setup that did not complete becomes Failed, and sends waiting for
	 * acknowledgement fail with the reason.
	 */
	private void closeInternal(Exception reason)
	{
		if (_phase == Closed)
		{
			return;
		}
		stopTimer();
		_phase = Closed;
		// Completed remains after a close, so getState alone does not show whether the association
		// is open.
		if (_state != ICESctpInitializationState.Completed)
		{
			_state = ICESctpInitializationState.Failed;
		}
		for (SCTPDataChunk chunk : _outbound)
		{
			SendSCTPArgs args = chunk.getSendArgs();
			if (args != null)
			{
				_actions.add(() -> args.raiseFailure(null, null, reason));
			}
		}
		_outbound.clear();
		_received.clear();
		_fragments.clear();
		raiseStateChange();
	}

	private void raiseStateChange()
	{
		_actions.add(() ->
		{
			if (_onStateChange != null)
			{
				_onStateChange.invoke();
			}
		});
	}

	private void startTimer()
	{
		// The lambda keeps this id; timeout compares it with _timerId.
		final int timerId = ++_timerId;
		_timer = new TimeoutTimer(state -> timeout(timerId), null);
		try
		{
			_timer.start(_rto);
		}
		catch (Exception ex)
		{
			// a new timer is never started twice
		}
	}

	private void stopTimer()
	{
		// Bumped even with no timer, so a callback already running stays ignored.
		_timerId++;
		if (_timer != null)
		{
			_timer.stop();
			_timer = null;
		}
	}

	private void queueSend(byte[] packet)
	{
		_actions.add(() -> _onSendPacket.invoke(packet));
	}

	/**
	 * Runs the queued sends and callbacks outside the lock. One thread at a time drains the queue,
	 * taking what other threads queue meanwhile, so messages and results keep their order without
	 * any thread waiting on another's callbacks.
	 */
	private void flush()
	{
		ArrayList<Runnable> actions;
		synchronized (_lock)
		{
			// Another thread is draining and will pick up what was queued; a callback that calls
			// back in also returns here.
			if (_isFlushing)
			{
				return;
			}
			_isFlushing = true;
		}
		while (true)
		{
			synchronized (_lock)
			{
				if (_actions.isEmpty())
				{
					_isFlushing = false;
					return;
				}
				actions = _actions;
				_actions = new ArrayList<Runnable>();
			}
			for (Runnable action : actions)
			{
				try
				{
					action.run();
				}
				catch (Exception ex)
				{
					Log.error("An SCTP callback failed.", ex);
				}
			}
		}
	}

	/**
	 * The value of INIT or INIT ACK (RFC 4960, 3.3.2): tag, window, streams both ways, initial
	 * TSN and, for INIT ACK, the state cookie parameter.
	 */
	private byte[] initValue(int tag, int initialTsn, byte[] cookie)
	{
		ByteBuffer value = ByteBuffer.allocate(cookie == null ? 16 : 20 + cookie.length);
		// The same count is offered for outbound and inbound streams.
		value.putInt(tag).putInt(ReceiveWindow).putShort((short)_streamCount).putShort((short)_streamCount).putInt(initialTsn);
		if (cookie != null)
		{
			// The 64-byte cookie needs no padding, since the parameter is 68 bytes.
			value.putShort((short)StateCookieParameter).putShort((short)(4 + cookie.length)).put(cookie);
		}
		return value.array();
	}

	/**
	 * The HMAC-SHA256 of a cookie's first 32 bytes.
	 */
	private byte[] sign(byte[] cookie) throws Exception
	{
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(_cookieKey, "HmacSHA256"));
		// Only the first 32 bytes are signed, so the full 64-byte cookie can be passed when
		// verifying.
		mac.update(cookie, 0, 32);
		return mac.doFinal();
	}

	/**
	 * A packet: the common header (ports, verification tag, CRC32c) and the chunks.
	 */
	private byte[] packet(int tag, byte[] chunk)
	{
		ByteBuffer buffer = ByteBuffer.allocate(12 + chunk.length);
		buffer.putShort((short)_localPort).putShort((short)_remotePort).putInt(tag).putInt(0).put(chunk);
		byte[] packet = buffer.array();
		// The checksum is computed with the field still zero, then written in.
		buffer.putInt(8, checksum(packet));
		return packet;
	}

	/**
	 * A chunk with its 4-byte header, padded to a multiple of 4 bytes.
	 */
	static byte[] chunk(int type, int flags, byte[] value)
	{
		int length = 4 + (value == null ? 0 : value.length);
		// The length field excludes padding: a 5-byte value gives length 9 in 12 bytes, with the
		// pad zeroed by allocate.
		ByteBuffer buffer = ByteBuffer.allocate((length + 3) & ~3);
		buffer.put((byte)type).put((byte)flags).putShort((short)length);
		if (value != null)
		{
			buffer.put(value);
		}
		return buffer.array();
	}

	/**
	 * The CRC32c of a packet taken with a zero checksum field, in the byte order the field carries
	 * it (RFC 4960, appendix B: least significant byte first).
	 */
	private static int checksum(byte[] packet)
	{
		CRC32C crc = new CRC32C();
		crc.update(packet, 0, 8);
		// Four zero bytes stand in for the checksum field, so the same code checks received
		// packets.
		crc.update(new byte[4]);
		crc.update(packet, 12, packet.length - 12);
		// putInt writes big-endian, so the byte swap puts the CRC's least significant byte first
		// on the wire.
		return Integer.reverseBytes((int)crc.getValue());
	}

	private static byte[] bytes(ByteBuffer buffer, int offset, int length)
	{
		byte[] bytes = new byte[length];
		buffer.get(offset, bytes);
		return bytes;
	}
}
