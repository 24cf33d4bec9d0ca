/*
 * Connects two SCTP application links through the shared LinkTest helpers. It checks that a send
 * before the link is up reports failure. It then checks that two messages on different channels
 * arrive in order, each with its channel index, payload type and exact bytes. The send helper
 * routes every success or failure callback into one queue, so outcomes are read in the order the
 * link reports them.
 */
package fm.icelink;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * SCTP messages over DTLS between two links.
 */
public class SctpLinkTest
{
	/**
	 * Wraps the payload and payload type in an SCTPMessage for the given channel. The result
	 * callbacks add only a fixed word, so the test can match outcomes but not tell which send
	 * produced them.
	 */
	private static SendSCTPArgs send(Stream stream, int channelIndex, byte[] payload, long payloadType, LinkedBlockingQueue<String> results)
	{
		SendSCTPArgs args = new SendSCTPArgs(stream, channelIndex, new SCTPMessage(payload, payloadType));
		args.setOnSuccess(e -> results.add("success"));
		args.setOnFailure(e -> results.add("failure"));
		return args;
	}

	@Test
	public void messagesArriveWholeAndInOrderWithTheirChannelAndPayloadType() throws Exception
	{
		Stream streamA = new Stream(StreamType.Application, StreamProtocol.Sctp), streamB = new Stream(StreamType.Application, StreamProtocol.Sctp);
		Link a = LinkTest.createLink(streamA, null), b = LinkTest.createLink(streamB, null);
		LinkedBlockingQueue<String> results = new LinkedBlockingQueue<String>();
		// The links have not been connected yet, so this send must report failure within five
		// seconds.
		a.sendSCTP(send(streamA, 0, new byte[] { 1 }, 51, results));
		assertEquals("failure", results.poll(5, TimeUnit.SECONDS));

		// The latch is taken before connect starts, and the test waits on it before any message is
		// sent.
		CountDownLatch up = LinkTest.upLatch(a, b);
		LinkTest.connect(a, b, new LinkedBlockingQueue<Boolean>());
		assertTrue(up.await(20, TimeUnit.SECONDS));
		LinkedBlockingQueue<LinkReceiveSCTPArgs> received = new LinkedBlockingQueue<LinkReceiveSCTPArgs>();
		// The handler is added before the sends, so neither message can arrive unobserved.
		b.addOnReceiveSCTP(e -> received.add(e));

		// 60000 bytes is far larger than one network packet, so the message arrives intact only if
		// it is split and reassembled. The i * 7 pattern, truncated to a byte, makes misplaced
		// pieces show up.
		byte[] binary = new byte[60000];
		for (int i = 0; i < binary.length; i++)
		{
			binary[i] = (byte)(i * 7);
		}
		a.sendSCTP(send(streamA, 1, "hello".getBytes(StandardCharsets.UTF_8), 51, results));
		a.sendSCTP(send(streamA, 2, binary, 53, results));

		// The messages must arrive in send order, so the first poll must return the text message.
		LinkReceiveSCTPArgs text = received.poll(10, TimeUnit.SECONDS);
		assertEquals("hello", new String(text.getMessage().getPayload(), StandardCharsets.UTF_8));
		assertEquals(1, text.getChannelIndex());
		assertEquals(51, text.getMessage().getPayloadType());
		LinkReceiveSCTPArgs bytes = received.poll(10, TimeUnit.SECONDS);
		assertArrayEquals(binary, bytes.getMessage().getPayload());
		assertEquals(2, bytes.getChannelIndex());
		assertEquals(53, bytes.getMessage().getPayloadType());
		// One success is expected for each of the two sends. The earlier failure was already taken
		// off the queue.
		assertEquals("success", results.poll(10, TimeUnit.SECONDS));
		assertEquals("success", results.poll(10, TimeUnit.SECONDS));
		a.close();
	}
}
