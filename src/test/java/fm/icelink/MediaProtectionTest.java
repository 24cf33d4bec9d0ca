/*
 * Checks two media rules with JUnit. An SRTP sender and receiver built from mirrored keys and
 * salts must hide an RTP payload and refuse a packet with one flipped bit, in both encryption
 * modes. An SDP session description must print back to its exact input text, and its candidate
 * attribute must reparse to the same text.
 */
package fm.icelink;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * The rules links rest on: SRTP protection of what goes on the wire, and session descriptions
 * that survive a round trip.
 */
public class MediaProtectionTest
{
	/**
	 * Returns key or salt material of the given length with every byte set to the seed, so each
	 * constructor argument is distinct. The 16 and 14 byte lengths match SRTP master key and
	 * master salt sizes.
	 */
	private static byte[] bytes(int length, int seed)
	{
		byte[] bytes = new byte[length];
		Arrays.fill(bytes, (byte)seed);
		return bytes;
	}

	private static boolean contains(byte[] haystack, byte[] needle)
	{
		// This is a plain sliding search over every start where the needle still fits, so a needle
		// longer than the haystack returns false.
		for (int i = 0; i + needle.length <= haystack.length; i++)
		{
			if (Arrays.equals(Arrays.copyOfRange(haystack, i, i + needle.length), needle))
			{
				return true;
			}
		}
		return false;
	}

	@Test
	public void srtpHidesThePayloadAndRejectsAlteredPackets()
	{
		for (EncryptionMode mode : new EncryptionMode[] { EncryptionMode.Default, EncryptionMode.Aes128Weak })
		{
			Encryptor sender = new Encryptor(StreamProtocol.Rtp, mode, bytes(16, 1), bytes(14, 2), bytes(16, 3), bytes(14, 4));
			// The receiver takes the sender's two key-and-salt pairs in swapped order, so each
			// side's first pair is the other side's second pair.
			Encryptor receiver = new Encryptor(StreamProtocol.Rtp, mode, bytes(16, 3), bytes(14, 4), bytes(16, 1), bytes(14, 2));
			byte[] payload = "a payload of some length".getBytes(StandardCharsets.UTF_8);
			RTPPacket packet = new RTPPacket(payload);
			packet.setSequenceNumber(7);
			packet.setSynchronizationSource(1234);
			byte[] wire = sender.encryptRTP(packet);
			// The plaintext must not appear anywhere in the protected bytes.
			assertFalse(contains(wire, payload));
			assertArrayEquals(payload, receiver.decryptRTP(wire).getPayload());

			// A new sequence number keeps the second packet from being a repeat of the one already
			// accepted.
			packet.setSequenceNumber(8);
			byte[] altered = sender.encryptRTP(packet);
			// Byte 20 lies past the 12-byte RTP header, inside the protected payload. One flipped
			// bit there must make decryptRTP return null.
			altered[20] ^= 1;
			assertNull(receiver.decryptRTP(altered));
		}
	}

	@Test
	public void sessionDescriptionsRoundTripWithUnknownAttributes()
	{
		String sdp = "v=0\r\no=- 42 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\na=group:BUNDLE audio\r\n"
			+ "m=audio 9 UDP/TLS/RTP/SAVPF 111 0\r\nc=IN IP4 0.0.0.0\r\na=rtcp:9 IN IP4 0.0.0.0\r\n"
			+ "a=ice-ufrag:abcd\r\na=ice-pwd:0123456789abcdefghijkl\r\n"
			+ "a=candidate:1 1 udp 2130706431 127.0.0.1 5000 typ host\r\na=sendrecv\r\na=rtcp-mux\r\n"
			+ "a=rtpmap:111 opus/48000/2\r\na=rtpmap:0 PCMU/8000\r\na=fmtp:111 minptime=10\r\n";
		SDPMessage message = SDPMessage.parse(sdp);
		// The comparison is on the whole string, so line order, CRLF endings and every attribute
		// must come back unchanged.
		assertEquals(sdp, message.toString());
		SDPMediaDescription audio = message.getMediaDescriptions()[0];
		SDPCandidateAttribute candidate = null;
		// This keeps the last candidate attribute found. The description has exactly one, and with
		// none the port check would fail on null.
		for (SDPAttribute attribute : audio.getMediaAttributes())
		{
			if (attribute instanceof SDPCandidateAttribute)
			{
				candidate = (SDPCandidateAttribute)attribute;
			}
		}
		assertEquals(5000, candidate.getPort());
		assertEquals(candidate.toString(), SDPAttribute.parse(candidate.toString()).toString());
	}
}
