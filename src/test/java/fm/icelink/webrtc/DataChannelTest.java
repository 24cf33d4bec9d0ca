/*
 * Checks that data sent by label between two links in one process reaches the peer's channel with
 * that label and no other channel. createLink brings each link up on the loopback address. info
 * and reliable build channels whose receive callbacks fill queues, and the test polls those
 * queues. The sender's queues and the peer's other queues must stay empty. A second test
 * round-trips channel descriptions through JSON.
 */
package fm.icelink.webrtc;

import static org.junit.jupiter.api.Assertions.*;

import fm.icelink.Link;
import fm.icelink.LinkTest;
import fm.icelink.Stream;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Text on a DataChannelStream and strings and bytes on a ReliableDataStream between two links in
 * one process, brought up as fm.icelink.LinkTest does.
 */
public class DataChannelTest
{
	/**
	 * Fails the test unless initialize calls its completion callback within 10 seconds. Only the
	 * loopback private address is given, so both links of a test find each other on 127.0.0.1.
	 */
	private static Link createLink(Stream... streams) throws Exception
	{
		Link link = new Link();
		link.setPrivateIPAddresses(new String[] { "127.0.0.1" });
		CountDownLatch initialized = new CountDownLatch(1);
		link.initialize(null, null, null, null, streams, l -> initialized.countDown());
		assertTrue(initialized.await(10, TimeUnit.SECONDS));
		return link;
	}

	private static DataChannelInfo info(String label, LinkedBlockingQueue<DataChannelReceiveArgs> received)
	{
		// The label is pasted into the JSON text unescaped, so labels passed here must need no
		// JSON escaping.
		DataChannelInfo channel = DataChannelInfo.fromJson("{\"label\":\"" + label + "\"}");
		channel.setOnReceive(received::add);
		return channel;
	}

	private static ReliableDataChannel reliable(String label, LinkedBlockingQueue<ReliableDataReceiveArgs> received)
	{
		ReliableDataChannel channel = ReliableDataChannel.fromJson("{\"label\":\"" + label + "\"}");
		channel.setOnReceive(received::add);
		return channel;
	}

	@Test
	public void textStringsAndBytesArriveOnThePeersChannelOfTheSameLabel() throws Exception
	{
		// a and b collect the peer's text channels, and x and y its reliable channels. ignored and
		// echoed collect anything that lands on the sender's own channels.
		LinkedBlockingQueue<DataChannelReceiveArgs> a = new LinkedBlockingQueue<DataChannelReceiveArgs>(), b = new LinkedBlockingQueue<DataChannelReceiveArgs>(), ignored = new LinkedBlockingQueue<DataChannelReceiveArgs>();
		LinkedBlockingQueue<ReliableDataReceiveArgs> x = new LinkedBlockingQueue<ReliableDataReceiveArgs>(), y = new LinkedBlockingQueue<ReliableDataReceiveArgs>(), echoed = new LinkedBlockingQueue<ReliableDataReceiveArgs>();
		// the peers list the text channels in different orders, so they give them other payload types
		Link sender = createLink(new DataChannelStream(new DataChannelInfo[] { info("a", ignored), info("b", ignored) }, false), new ReliableDataStream(new ReliableDataChannel[] { reliable("x", echoed), reliable("y", echoed) }));
		Link peer = createLink(new DataChannelStream(new DataChannelInfo[] { info("b", b), info("a", a) }, true), new ReliableDataStream(new ReliableDataChannel[] { reliable("x", x), reliable("y", y) }));
		CountDownLatch up = LinkTest.upLatch(sender, peer);
		LinkTest.connect(sender, peer, new LinkedBlockingQueue<Boolean>());
		assertTrue(up.await(20, TimeUnit.SECONDS));

		// The channel is a fresh description carrying only the label, so the sender's channel is
		// matched by label, not by instance.
		assertTrue(LinkExtensions.sendData(sender, DataChannelInfo.fromJson("{\"label\":\"a\"}"), "h\u00e9llo"));
		DataChannelReceiveArgs text = a.poll(5, TimeUnit.SECONDS);
		assertEquals("h\u00e9llo", text.getData());
		assertSame(peer, text.getLink());
		assertEquals("a", new JSONObject(text.toJson()).getJSONObject("channel").getString("label"));
		// No channel on either side has label "c", so sendData reports false.
		assertFalse(LinkExtensions.sendData(sender, DataChannelInfo.fromJson("{\"label\":\"c\"}"), "lost"));

		ReliableDataChannel channel = ReliableDataChannel.fromJson("{\"label\":\"y\"}");
		assertTrue(LinkExtensions.sendReliableString(sender, channel, "hi"));
		assertTrue(LinkExtensions.sendReliableBytes(sender, channel, new byte[] { 0, 1 }));
		assertTrue(LinkExtensions.sendReliableString(sender, channel, ""));
		assertTrue(LinkExtensions.sendReliableBytes(sender, channel, new byte[0]));
		// The queue holds the four messages on y in the order they were sent, so the string comes
		// out first and the bytes second.
		ReliableDataReceiveArgs string = y.poll(5, TimeUnit.SECONDS), bytes = y.poll(5, TimeUnit.SECONDS);
		assertEquals("hi", string.getDataString());
		assertNull(string.getDataBytes());
		assertSame(peer, string.getLink());
		assertArrayEquals(new byte[] { 0, 1 }, bytes.getDataBytes());
		assertNull(bytes.getDataString());
		JSONObject json = new JSONObject(bytes.toJson());
		// Bytes are Base64 in the JSON: 0x00 0x01 gives the bits 000000 000000 0001(00), that is
		// "AAE" plus one pad "=".
		assertEquals("AAE=", json.getString("dataBytes"));
		assertEquals("y", json.getJSONObject("channel").getString("label"));
		// empty messages, which SCTP cannot carry as they are
		assertEquals("", y.poll(5, TimeUnit.SECONDS).getDataString());
		assertArrayEquals(new byte[0], y.poll(5, TimeUnit.SECONDS).getDataBytes());

		// Gives stray deliveries 200 ms to arrive. The check then proves that nothing went to
		// another label or back to the sender, and that every expected message was consumed.
		Thread.sleep(200);
		assertTrue(b.isEmpty() && x.isEmpty() && ignored.isEmpty() && echoed.isEmpty() && a.isEmpty() && y.isEmpty());
		sender.close();
	}

	@Test
	public void channelDescriptionsKeepTheirLabelAndSettingsThroughJson()
	{
		// A label with a non-ASCII letter and a slash, and non-default settings. similar compares
		// the objects' contents regardless of key order.
		String json = "{\"label\":\"chat \u00fc/1\",\"ordered\":false,\"maxRetransmits\":3}";
		assertTrue(new JSONObject(json).similar(new JSONObject(DataChannelInfo.fromJson(json).toJson())));
		assertTrue(new JSONObject(json).similar(new JSONObject(ReliableDataChannel.fromJson(json).toJson())));
		assertEquals("chat \u00fc/1", ReliableDataChannel.fromJson(json).getLabel());
	}
}
