package fm.icelink;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Protects RTP and RTCP with SRTP and SRTCP (RFC 3711) from master keys and salts exchanged in
 * SDP (RFC 4568). The local master key and salt protect what is sent; the remote ones check and
 * decrypt what arrives. Session keys come from the AES-CM key derivation with a key derivation
 * rate of 0; payloads are encrypted with AES in counter mode (not for the NULL suites) and
 * authenticated with HMAC-SHA1 (80 or 32 bits for SRTP, always 80 for SRTCP). In mode Null the
 * packets go as plain RTP and RTCP.
 */
public class Encryptor
{
	private StreamProtocol _protocol;
	private EncryptionMode _encryptionMode;
	/**
	 * The RTP tag length in bytes: 10 (80 bits) or 4 (32 bits). It stays 0 and unused in mode
	 * Null.
	 */
	private int _rtpTagLength;

	// Session keys by context: 0 local RTP, 1 local RTCP, 2 remote RTP, 3 remote RTCP. The
	// ciphers are null for the NULL suites.
	private Cipher[] _ciphers = new Cipher[4];
	private Mac[] _macs = new Mac[4];
	private byte[][] _salts = new byte[4][];

	// The highest packet index (ROC and sequence number) by SSRC, sent and received. Each map
	// also guards the session keys of its side.
	private HashMap<Long, Long> _sendIndexes = new HashMap<Long, Long>();
	private HashMap<Long, Long> _receiveIndexes = new HashMap<Long, Long>();
	/**
	 * One counter for all SSRCs, guarded by _sendIndexes. It is 31 bits, because the top bit of
	 * the sent word is the E flag.
	 */
	private long _sendRTCPIndex;

	/**
	 * The keys and salts may be null in mode Null.
	 */
	public Encryptor(StreamProtocol protocol, EncryptionMode encryptionMode, byte[] localKey, byte[] localSalt, byte[] remoteKey, byte[] remoteSalt)
	{
		_protocol = protocol;
		_encryptionMode = encryptionMode;
		if (encryptionMode != EncryptionMode.Null)
		{
			_rtpTagLength = encryptionMode == EncryptionMode.Default || encryptionMode == EncryptionMode.NullStrong ? 10 : 4;
			// The NULL suites still authenticate, so they derive MACs and salts but no ciphers.
			boolean encrypt = encryptionMode == EncryptionMode.Default || encryptionMode == EncryptionMode.Aes128Weak;
			try
			{
				// Local keys fill contexts 0 and 1 (RTP, RTCP) and remote keys fill 2 and 3. The
				// order matches the context numbers the encrypt and decrypt methods use.
				deriveSessionKeys(0, localKey, localSalt, encrypt);
				deriveSessionKeys(2, remoteKey, remoteSalt, encrypt);
			}
			catch (GeneralSecurityException ex)
			{
				// The constructor declares no checked exceptions, so a rejected key surfaces here
				// unchecked.
				throw new RuntimeException(ex);
			}
		}
	}

	public StreamProtocol getProtocol()
	{
		return _protocol;
	}

	public EncryptionMode getEncryptionMode()
	{
		return _encryptionMode;
	}

	/**
	 * Derives the RTP (labels 0, 1, 2) and RTCP (labels 3, 4, 5) encryption key, authentication
	 * key and salt into contexts context and context + 1.
	 */
	private void deriveSessionKeys(int context, byte[] masterKey, byte[] masterSalt, boolean encrypt) throws GeneralSecurityException
	{
		// The master key as AES-ECB. Encrypting counter blocks with it yields the AES-CM key
		// stream.
		Cipher prf = createCipher(masterKey);
		for (int i = 0; i < 2; i++)
		{
			// i = 0 gives labels 0, 1, 2 (RTP) and i = 1 gives 3, 4, 5 (RTCP).
			int label = 3 * i;
			if (encrypt)
			{
				// A 16-byte encryption key, a 20-byte HMAC key and a 14-byte salt, the RFC 3711
				// sizes.
				_ciphers[context + i] = createCipher(derive(prf, masterSalt, label, 16));
			}
			_macs[context + i] = Mac.getInstance("HmacSHA1");
			_macs[context + i].init(new SecretKeySpec(derive(prf, masterSalt, label + 1, 20), "HmacSHA1"));
			_salts[context + i] = derive(prf, masterSalt, label + 2, 14);
		}
	}

	private static Cipher createCipher(byte[] key) throws GeneralSecurityException
	{
		Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
		return cipher;
	}

	private static byte[] derive(Cipher prf, byte[] masterSalt, int label, int length)
	{
		// Padding the 14-byte salt with two zero bytes multiplies it by 2^16. Byte 7 is where the
		// 8-bit label of key_id lands. The index part of key_id is 0 because the derivation rate
		// is 0.
		byte[] iv = Arrays.copyOf(masterSalt, 16);
		iv[7] ^= (byte)label;
		return keyStream(prf, iv, length);
	}

	/**
	 * AES in counter mode: the IV with the block number added in its low 16 bits, encrypted.
	 */
	private static byte[] keyStream(Cipher cipher, byte[] iv, int length)
	{
		// Rounds up. For example, 20 bytes need 2 blocks and 14 bytes need 1.
		int blocks = (length + 15) / 16;
		byte[] counters = new byte[blocks * 16];
		for (int i = 0; i < blocks; i++)
		{
			System.arraycopy(iv, 0, counters, i * 16, 16);
			// Assignment acts as addition only because bytes 14 and 15 are zero in every IV built
			// here. The 16-bit counter covers at most 65,536 blocks (1 MiB) of key stream.
			counters[i * 16 + 14] = (byte)(i >> 8);
			counters[i * 16 + 15] = (byte)i;
		}
		try
		{
			return Arrays.copyOf(cipher.doFinal(counters), length);
		}
		catch (GeneralSecurityException ex)
		{
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Encrypts or decrypts data in place with the IV salt ^ (SSRC << 64) ^ (index << 16); does
	 * nothing for the NULL suites.
	 */
	private void transform(int context, byte[] data, int offset, long synchronizationSource, long index)
	{
		Cipher cipher = _ciphers[context];
		if (cipher != null)
		{
			// The padded salt is salt·2^16. The SSRC goes into bytes 4–7 (SSRC·2^64) and the
			// 48-bit index into bytes 8–13 (index·2^16).
			byte[] iv = Arrays.copyOf(_salts[context], 16);
			for (int i = 0; i < 4; i++)
			{
				iv[7 - i] ^= (byte)(synchronizationSource >> (8 * i));
			}
			for (int i = 0; i < 6; i++)
			{
				iv[13 - i] ^= (byte)(index >> (8 * i));
			}
			// Only bytes from offset on are transformed, so the header stays readable.
			byte[] stream = keyStream(cipher, iv, data.length - offset);
			for (int i = offset; i < data.length; i++)
			{
				data[i] ^= stream[i - offset];
			}
		}
	}

	/**
	 * The HMAC-SHA1 of the first length bytes of data followed by the trailer.
	 */
	private byte[] sign(int context, byte[] data, int length, byte[] trailer, int tagLength)
	{
		Mac mac = _macs[context];
		// Mac is stateful and doFinal resets it. Callers therefore hold the lock of their side
		// while signing.
		mac.update(data, 0, length);
		mac.update(trailer);
		// Truncates the 20-byte HMAC to the tag length, for example to 10 or 4 bytes.
		return Arrays.copyOf(mac.doFinal(), tagLength);
	}

	/**
	 * The packet index of a sequence number from a source (RFC 3711, appendix A): the roll-over
	 * counter is guessed from the highest index seen so far.
	 */
	private static long estimateIndex(HashMap<Long, Long> highestIndexes, long synchronizationSource, int sequenceNumber)
	{
		// The first packet of an SSRC takes roll-over counter 0.
		Long highest = highestIndexes.get(synchronizationSource);
		if (highest == null)
		{
			return sequenceNumber;
		}
		long rolloverCounter = highest >>> 16;
		int highestSequenceNumber = (int)(highest & 0xFFFF);
		// Example: with highest sequence 100, a late 65,500 belongs to the previous roll-over.
		// With highest 65,500, an arriving 10 belongs to the next one.
		if (highestSequenceNumber < 32768 && sequenceNumber - highestSequenceNumber > 32768)
		{
			// At counter 0 this gives −1, which the mask below turns into 2^32 − 1.
			rolloverCounter--;
		}
		else if (highestSequenceNumber >= 32768 && highestSequenceNumber - 32768 > sequenceNumber)
		{
			rolloverCounter++;
		}
		// A 32-bit roll-over counter over a 16-bit sequence number gives the 48-bit index.
		return ((rolloverCounter & 0xFFFFFFFFL) << 16) | sequenceNumber;
	}

	private static void updateIndex(HashMap<Long, Long> highestIndexes, long synchronizationSource, long index)
	{
		Long highest = highestIndexes.get(synchronizationSource);
		// Only moves forward, so reordered older packets leave the highest index unchanged.
		if (highest == null || index > highest)
		{
			highestIndexes.put(synchronizationSource, index);
		}
	}

	/**
	 * The bytes to send for an RTP packet: SRTP, or plain RTP in mode Null.
	 */
	public byte[] encryptRTP(RTPPacket packet)
	{
		byte[] bytes = packet.getBytes();
		if (_encryptionMode == EncryptionMode.Null)
		{
			return bytes;
		}
		ByteBuffer buffer = ByteBuffer.wrap(bytes);
		// The SSRC is bytes 8–11 of the RTP header, read as unsigned.
		long synchronizationSource = buffer.getInt(8) & 0xFFFFFFFFL;
		synchronized (_sendIndexes)
		{
			// Estimate, record and encrypt run under one lock, so concurrent sends share one
			// roll-over counter per SSRC.
			long index = estimateIndex(_sendIndexes, synchronizationSource, buffer.getShort(2) & 0xFFFF);
			updateIndex(_sendIndexes, synchronizationSource, index);
			// Total length minus payload length gives the header length, so only the payload is
			// encrypted.
			transform(0, bytes, bytes.length - packet.getPayload().length, synchronizationSource, index);
			// The tag also covers the 4-byte roll-over counter, which is not sent (RFC 3711 §4.2).
			byte[] tag = sign(0, bytes, bytes.length, ByteBuffer.allocate(4).putInt((int)(index >>> 16)).array(), _rtpTagLength);
			byte[] output = Arrays.copyOf(bytes, bytes.length + _rtpTagLength);
			System.arraycopy(tag, 0, output, bytes.length, _rtpTagLength);
			return output;
		}
	}

	/**
	 * Checks and decrypts received SRTP (or parses plain RTP in mode Null). Gives null when the
	 * authentication tag does not match or the bytes are not RTP.
	 */
	public RTPPacket decryptRTP(byte[] encryptedBytes)
	{
		if (_encryptionMode == EncryptionMode.Null)
		{
			return RTPPacket.parseBytes(encryptedBytes);
		}
		// The shortest accepted packet is the 12-byte fixed RTP header plus the tag.
		int length = encryptedBytes.length - _rtpTagLength;
		if (length < 12)
		{
			return null;
		}
		ByteBuffer buffer = ByteBuffer.wrap(encryptedBytes);
		long synchronizationSource = buffer.getInt(8) & 0xFFFFFFFFL;
		synchronized (_receiveIndexes)
		{
			long index = estimateIndex(_receiveIndexes, synchronizationSource, buffer.getShort(2) & 0xFFFF);
			byte[] tag = sign(2, encryptedBytes, length, ByteBuffer.allocate(4).putInt((int)(index >>> 16)).array(), _rtpTagLength);
			// Compared in time independent of where the bytes differ. This check runs before
			// updateIndex, so a packet failing authentication never moves the roll-over counter.
			if (!MessageDigest.isEqual(tag, Arrays.copyOfRange(encryptedBytes, length, encryptedBytes.length)))
			{
				return null;
			}
			updateIndex(_receiveIndexes, synchronizationSource, index);
			byte[] bytes = Arrays.copyOf(encryptedBytes, length);
			// 12 bytes plus 4 per CSRC (the low 4 bits). For example, CC 2 gives 20.
			int headerLength = 12 + 4 * (bytes[0] & 0x0F);
			if ((bytes[0] & 0x10) != 0)
			{
				// The extension adds a 4-byte header plus its length in 32-bit words. For example,
				// length 3 adds 16.
				headerLength += 4 + 4 * (buffer.getShort(headerLength + 2) & 0xFFFF);
			}
			transform(2, bytes, headerLength, synchronizationSource, index);
			return RTPPacket.parseBytes(bytes);
		}
	}

	/**
	 * The bytes to send for a compound RTCP packet: SRTCP with the E flag and SRTCP index and an
	 * 80-bit tag, or plain RTCP in mode Null.
	 */
	public byte[] encryptRTCP(RTCPPacket[] packets)
	{
		byte[] bytes = RTCPPacket.getBytes(packets);
		if (_encryptionMode == EncryptionMode.Null)
		{
			return bytes;
		}
		synchronized (_sendIndexes)
		{
			long index = _sendRTCPIndex;
			// The index is taken first, then the counter advances. After 0x7FFFFFFF it wraps to 0.
			_sendRTCPIndex = (index + 1) & 0x7FFFFFFF;
			// SRTCP leaves the first 8 bytes (header and sender SSRC) unencrypted. The SSRC is
			// read from bytes 4–7.
			transform(1, bytes, 8, ByteBuffer.wrap(bytes).getInt(4) & 0xFFFFFFFFL, index);
			// Room for the 4-byte E flag and index word plus the 10-byte tag.
			byte[] output = Arrays.copyOf(bytes, bytes.length + 14);
			// The E flag is set only when a cipher exists. The NULL suites send the index with E
			// clear.
			ByteBuffer.wrap(output).putInt(bytes.length, (int)(_ciphers[1] == null ? index : index | 0x80000000L));
			// The SRTCP tag covers the packet and the E/index word, and is always 80 bits.
			System.arraycopy(sign(1, output, bytes.length + 4, new byte[0], 10), 0, output, bytes.length + 4, 10);
			return output;
		}
	}

	/**
	 * Checks and decrypts received SRTCP (or parses plain RTCP in mode Null). Gives null when the
	 * authentication tag does not match or the bytes are not RTCP.
	 */
	public RTCPPacket[] decryptRTCP(byte[] encryptedBytes)
	{
		if (_encryptionMode == EncryptionMode.Null)
		{
			return RTCPPacket.parseBytes(encryptedBytes);
		}
		// Strips the 14 trailing bytes. At least 8 must remain for the first RTCP header and SSRC.
		int length = encryptedBytes.length - 14;
		if (length < 8)
		{
			return null;
		}
		synchronized (_receiveIndexes)
		{
			byte[] tag = sign(3, encryptedBytes, length + 4, new byte[0], 10);
			if (!MessageDigest.isEqual(tag, Arrays.copyOfRange(encryptedBytes, length + 4, encryptedBytes.length)))
			{
				return null;
			}
			ByteBuffer buffer = ByteBuffer.wrap(encryptedBytes);
			// Read as a signed int, so a negative value means the E flag is set.
			int index = buffer.getInt(length);
			byte[] bytes = Arrays.copyOf(encryptedBytes, length);
			if (index < 0)
			{
				// Masking off the E flag gives the 31-bit SRTCP index.
				transform(3, bytes, 8, buffer.getInt(4) & 0xFFFFFFFFL, index & 0x7FFFFFFF);
			}
			return RTCPPacket.parseBytes(bytes);
		}
	}
}
