package fm.icelink;

import static org.junit.jupiter.api.Assertions.*;

import fm.BooleanHolder;
import fm.UdpSocket;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * Two links in one process, the test carrying offers, answers and candidates between them.
 */
public class LinkTest
{
	/**
	 * A unit of work that may throw checked exceptions; it is passed to run so it can execute
	 * inside a callback.
	 */
	interface Step
	{
		void run() throws Exception;
	}

	/**
	 * Wraps a checked exception in RuntimeException so it leaves the callback that ran the step.
	 */
	private static void run(Step step)
	{
		try
		{
			step.run();
		}
		catch (Exception ex)
		{
			throw new RuntimeException(ex);
		}
	}

	/**
	 * PCMU at 8000 Hz; the sender-report bound below depends on this clock rate. With no modes
	 * given, the mode array is empty.
	 */
	public static Stream audioStream(EncryptionMode... modes)
	{
		Stream stream = new Stream(StreamType.Audio, new StreamFormat("PCMU", 8000));
		stream.setEncryptionModes(modes);
		return stream;
	}

	public static Link createLink(Stream stream, BaseConference settings) throws Exception
	{
		return createLink(stream, settings, null);
	}

	public static Link createLink(Stream stream, BaseConference settings, VirtualAdapter adapter) throws Exception
	{
		return createLink(new Stream[] { stream }, settings, adapter);
	}

	public static Link createLink(Stream[] streams, BaseConference settings, VirtualAdapter adapter) throws Exception
	{
		Link link = new Link();
		// Only the suppression flags, server addresses and relay credentials are taken from
		// settings; null settings pass null for all four arrays.
		if (settings != null)
		{
			link.setSuppressPrivateCandidates(settings.getSuppressPrivateCandidates());
			link.setSuppressPublicCandidates(settings.getSuppressPublicCandidates());
		}
		if (adapter != null)
		{
			// A virtual adapter takes the place of the loopback private address.
			link.setVirtualAdapters(new VirtualAdapter[] { adapter });
		}
		else
		{
			// host candidates on the loopback address only
			link.setPrivateIPAddresses(new String[] { "127.0.0.1" });
		}
		// initialize reports completion through a callback, so the latch turns it into a blocking
		// wait of at most ten seconds.
		CountDownLatch initialized = new CountDownLatch(1);
		link.initialize(settings == null ? null : settings.getServerAddresses(), settings == null ? null : settings.getRelayUsernames(), settings == null ? null : settings.getRelayPasswords(), settings == null ? null : settings.getRelayRealms(), streams, l -> initialized.countDown());
		assertTrue(initialized.await(10, TimeUnit.SECONDS));
		return link;
	}

	/**
	 * Relays candidates both ways and the offer and answer; the answerer's accept result goes to
	 * accepted.
	 */
	public static void connect(Link offerer, Link answerer, LinkedBlockingQueue<Boolean> accepted) throws Exception
	{
		// Candidate handlers are attached before createOffer, so no candidate raised during the
		// exchange is lost.
		offerer.addOnCandidate(e -> run(() -> answerer.addRemoteCandidate(e.getCandidate())));
		answerer.addOnCandidate(e -> run(() -> offerer.addRemoteCandidate(e.getCandidate())));
		CreateArgs offer = new CreateArgs();
		offer.setOnSuccess(e -> run(() ->
		{
			AcceptArgs accept = new AcceptArgs(e.getOfferAnswer());
			// A failed accept queues false; connect itself never waits for a result.
			accept.setOnFailure(f -> accepted.add(false));
			accept.setOnSuccess(s -> run(() ->
			{
				// true is queued before the answer is even created, so it only tells that the
				// offer was accepted.
				accepted.add(true);
				CreateArgs answer = new CreateArgs();
				answer.setOnSuccess(a -> run(() -> offerer.accept(new AcceptArgs(a.getOfferAnswer()))));
				answerer.createAnswer(answer);
			}));
			answerer.accept(accept);
		}));
		offerer.createOffer(offer);
	}

	public static CountDownLatch upLatch(Link... links)
	{
		// One count per link; each link's up event counts it down once.
		CountDownLatch up = new CountDownLatch(links.length);
		for (Link link : links)
		{
			link.addOnUp(e -> up.countDown());
		}
		return up;
	}

	private void assertCarriesRtpAndRtcp(Link a, Link b, Stream streamA, Stream streamB) throws Exception
	{
		LinkedBlockingQueue<byte[]> rtp = new LinkedBlockingQueue<byte[]>();
		LinkedBlockingQueue<RTCPPacket[]> rtcp = new LinkedBlockingQueue<RTCPPacket[]>();
		b.addOnReceiveRTP(e -> rtp.add(e.getPacket().getPayload()));
		b.addOnReceiveRTCP(e -> rtcp.add(e.getPackets()));
		// Each packet is polled before the next is sent, so every payload checked belongs to that
		// packet.
		for (int i = 0; i < 3; i++)
		{
			RTPPacket packet = new RTPPacket(new byte[] { 1, 2, (byte)i });
			// All three use timestamp 1000000, which the sender-report check later treats as where
			// RTP time starts.
			packet.setTimestamp(1000000);
			assertTrue(a.sendRTP(streamA, streamA.getFormats()[0], packet) > 0);
			assertArrayEquals(new byte[] { 1, 2, (byte)i }, rtp.poll(5, TimeUnit.SECONDS));
		}
		RTCPAppPacket app = new RTCPAppPacket();
		app.setName("test");
		app.setData(new byte[] { 9, 8, 7, 6 });
		assertTrue(a.sendRTCP(streamA, app) > 0);
		RTCPAppPacket received = null;
		// RTCP arrives in batches that may hold other packets, so batches are polled until one has
		// the APP packet; five seconds of silence makes poll return null and the loop fail.
		while (received == null)
		{
			for (RTCPPacket packet : rtcp.poll(5, TimeUnit.SECONDS))
			{
				if (packet instanceof RTCPAppPacket)
				{
					received = (RTCPAppPacket)packet;
				}
			}
		}
		assertArrayEquals(new byte[] { 9, 8, 7, 6 }, received.getData());
		// Counters are per stream; index 0 is the only stream.
		assertTrue(b.getPacketsReceivedRTP()[0] >= 3);
		assertTrue(a.getBytesSentRTP()[0] > 0);
	}

	@Test
	public void linksComeUpOverHostCandidatesAndCarryRtpAndRtcp() throws Exception
	{
		Stream streamA = audioStream(EncryptionMode.Null), streamB = audioStream(EncryptionMode.Null);
		Link a = createLink(streamA, null), b = createLink(streamB, null);
		LinkedBlockingQueue<RTCPPacket> sentByA = new LinkedBlockingQueue<RTCPPacket>(), receivedByA = new LinkedBlockingQueue<RTCPPacket>();
		// Stream-level events, so what a sent can be told apart from what it received.
		streamA.addOnLinkSendRTCP(e -> sentByA.addAll(Arrays.asList(e.getPackets())));
		streamA.addOnLinkReceiveRTCP(e -> receivedByA.addAll(Arrays.asList(e.getPackets())));
		LinkedBlockingQueue<RTCPSrPacket> reports = new LinkedBlockingQueue<RTCPSrPacket>();
		// Only sender reports are queued, and only those b receives.
		b.addOnReceiveRTCP(e -> Arrays.stream(e.getPackets()).filter(p -> p instanceof RTCPSrPacket).forEach(p -> reports.add((RTCPSrPacket)p)));
		CountDownLatch up = upLatch(a, b);
		connect(a, b, new LinkedBlockingQueue<Boolean>());
		assertTrue(up.await(20, TimeUnit.SECONDS));
		assertCarriesRtpAndRtcp(a, b, streamA, streamB);
		// the stream's events tell what a sent from what it received
		assertTrue(sentByA.stream().anyMatch(p -> p instanceof RTCPAppPacket));
		assertFalse(receivedByA.stream().anyMatch(p -> p instanceof RTCPAppPacket));

		// a sender report's RTP time runs on from the first RTP timestamp sent
		reports.clear();
		assertTrue(a.sendRTCP(streamA, new RTCPSrPacket()) > 0);
		long rtpTime = reports.poll(5, TimeUnit.SECONDS).getRTPTimestamp();
		// At 8000 Hz the upper bound allows up to 60 seconds after the first packet: 1000000 +
		// 480000 = 1480000.
		assertTrue(rtpTime >= 1000000 && rtpTime < 1000000 + 8000 * 60, Long.toString(rtpTime));

		// Closing a alone must take both links down, b through its peer going away.
		CountDownLatch down = new CountDownLatch(2);
		a.addOnDown(e -> down.countDown());
		b.addOnDown(e -> down.countDown());
		a.close();
		assertTrue(down.await(10, TimeUnit.SECONDS));
	}

	@Test
	public void sdesEncryptedLinkCarriesThePayload() throws Exception
	{
		// Both streams get an empty mode array.
		Stream streamA = audioStream(), streamB = audioStream();
		Link a = createLink(streamA, null), b = createLink(streamB, null);
		CountDownLatch up = upLatch(a, b);
		connect(a, b, new LinkedBlockingQueue<Boolean>());
		assertTrue(up.await(20, TimeUnit.SECONDS));
		assertCarriesRtpAndRtcp(a, b, streamA, streamB);
		a.close();
	}

	@Test
	public void streamOfferedWithoutEncryptionIsRejectedWhereEncryptionIsRequiredAndTheRestComesUp() throws Exception
	{
		// a offers video with Null only while b requires Default for video, so b must reject
		// video; audio uses Null on both sides.
		Stream audioA = audioStream(EncryptionMode.Null), videoA = new Stream(StreamType.Video, new StreamFormat("VP8", 90000));
		Stream videoB = new Stream(StreamType.Video, new StreamFormat("VP8", 90000));
		videoA.setEncryptionModes(new EncryptionMode[] { EncryptionMode.Null });
		videoB.setEncryptionModes(new EncryptionMode[] { EncryptionMode.Default });
		// the rejected stream comes first, so the accepted one follows it in every pass
		Link a = createLink(new Stream[] { videoA, audioA }, null, null), b = createLink(new Stream[] { videoB, audioStream(EncryptionMode.Null) }, null, null);
		// a's dead-stream watch gives up on a stream after a second without b's keep-alives
		a.setDeadStreamTimeout(1000);
		b.setKeepAliveInterval(250);
		LinkedBlockingQueue<byte[]> rtp = new LinkedBlockingQueue<byte[]>();
		b.addOnReceiveRTP(e -> rtp.add(e.getPacket().getPayload()));
		LinkedBlockingQueue<String> down = new LinkedBlockingQueue<String>();
		a.addOnDown(e -> down.add(e.getException().getMessage()));
		CountDownLatch up = upLatch(a, b);
		connect(a, b, new LinkedBlockingQueue<Boolean>());
		assertTrue(up.await(20, TimeUnit.SECONDS));
		// b's answer rejects the first media description, the video one, with transport port 0.
		assertEquals(0, SDPMessage.parse(b.getLocalOfferAnswer().getSdpMessage()).getMediaDescriptions()[0].getMedia().getTransportPort());
		// final processing locks the active pairs 500 ms after up; send once it has run
		Thread.sleep(1000);
		// sendRTP returns -1 for the rejected stream.
		assertEquals(-1, a.sendRTP(videoA, videoA.getFormats()[0], new RTPPacket(new byte[] { 1 })));
		LinkedBlockingQueue<String> sent = new LinkedBlockingQueue<String>();
		SendSCTPArgs message = new SendSCTPArgs(videoA, 0, new SCTPMessage(new byte[] { 1 }, 51));
		message.setOnSuccess(e -> sent.add("success"));
		message.setOnFailure(e -> sent.add("failure"));
		a.sendSCTP(message);
		// An SCTP send on the rejected stream reports failure through its callback.
		assertEquals("failure", sent.poll(5, TimeUnit.SECONDS));
		// Audio, second in the list, still carries data.
		assertTrue(a.sendRTP(audioA, audioA.getFormats()[0], new RTPPacket(new byte[] { 2 })) > 0);
		assertArrayEquals(new byte[] { 2 }, rtp.poll(5, TimeUnit.SECONDS));
		// the accepted stream is kept alive and the rejected one is not watched
		assertNull(down.poll(3, TimeUnit.SECONDS));
		a.close();
	}

	@Test
	public void serverAddressThatCannotBeResolvedStillLetsTheLinkInitializeAndComeUp() throws Exception
	{
		BaseConference settings = new Conference(new Stream[0]);
		settings.setServerAddresses(new String[] { "" });
		// Only the first link gets the settings; the second has no server addresses at all.
		assertComesUp(createLink(audioStream(EncryptionMode.Null), settings), createLink(audioStream(EncryptionMode.Null), null));
	}

	private static void assertComesUp(Link a, Link b) throws Exception
	{
		CountDownLatch up = upLatch(a, b);
		connect(a, b, new LinkedBlockingQueue<Boolean>());
		assertTrue(up.await(20, TimeUnit.SECONDS));
		a.close();
	}

	@Test
	public void linkWhoseOnlyPortIsTakenGivesUpGatheringInsteadOfSpinning() throws Exception
	{
		// a link draws even ports only
		DatagramSocket taken = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		// Odd ports are closed and drawn again until the OS hands out an even one.
		while (taken.getLocalPort() % 2 != 0)
		{
			taken.close();
			taken = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		}
		try
		{
			Link a = createLink(audioStream(EncryptionMode.Null), null), b = createLink(audioStream(EncryptionMode.Null), null);
			// b's port range holds only the taken port.
			b.setRtpPortMin(taken.getLocalPort());
			b.setRtpPortMax(taken.getLocalPort());
			LinkedBlockingQueue<Boolean> accepted = new LinkedBlockingQueue<Boolean>();
			// accepted is polled without waiting afterwards, so the answerer's accept must have
			// finished by the time connect returns, within the preemptive ten-second limit.
			assertTimeoutPreemptively(Duration.ofSeconds(10), () -> connect(a, b, accepted));
			assertEquals(true, accepted.poll());
			a.close();
			b.close();
		}
		finally
		{
			taken.close();
		}
	}

	@Test
	public void earlyCandidateTheTransportRejectsDoesNotStopTheAnswer() throws Exception
	{
		Link a = createLink(audioStream(EncryptionMode.Null), null), b = createLink(audioStream(EncryptionMode.Null), null);
		// A candidate with an unparsable attribute reaches b before any offer exists; the link
		// must still come up afterwards.
		Candidate bad = new Candidate();
		bad.setSdpMediaIndex(0);
		bad.setSdpCandidateAttribute("a=candidate:garbage");
		b.addRemoteCandidate(bad);
		assertComesUp(a, b);
	}

	@Test
	public void createThatFailsAtOnceCanBeTriedAgain() throws Exception
	{
		Stream stream = audioStream(EncryptionMode.Null);
		StreamFormat[] formats = stream.getFormats();
		// Null formats make createOffer fail; the same args are reused once the formats are
		// restored.
		stream.setFormats(null);
		Link a = createLink(stream, null);
		LinkedBlockingQueue<String> results = new LinkedBlockingQueue<String>();
		CreateArgs args = new CreateArgs();
		args.setOnSuccess(e -> results.add("success"));
		args.setOnFailure(e -> results.add("failure"));
		a.createOffer(args);
		assertEquals("failure", results.poll(5, TimeUnit.SECONDS));
		stream.setFormats(formats);
		a.createOffer(args);
		assertEquals("success", results.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void throwingTimeoutCallbackLeavesTheRetransmitThreadRunning() throws Exception
	{
		UdpSocket socket = new UdpSocket(false);
		socket.bind("127.0.0.1", 0, new BooleanHolder(false));
		// The broker runs on a bound loopback socket; requests go to a socket that never replies.
		ICEUdpMessageBroker broker = new ICEUdpMessageBroker(socket, null, StreamProtocol.Rtp);
		broker.start();
		try (DatagramSocket silent = new DatagramSocket(0, InetAddress.getByName("127.0.0.1")))
		{
			LinkedBlockingQueue<String> timedOut = new LinkedBlockingQueue<String>();
			for (String name : new String[] { "first", "second" })
			{
				ICESendRequestArgs args = new ICESendRequestArgs(new STUNBindingRequest(), new TransportAddress("127.0.0.1", silent.getLocalPort()));
				// A single attempt, so each request fails on timeout after its first send.
				args.setMaxAttempts(1);
				args.setOnFailure(e ->
				{
					timedOut.add(name);
					// The failure callback throws; the second request still timing out shows the
					// retransmit thread survived the first throw.
					throw new IllegalStateException("the caller's callback fails");
				});
				broker.sendRequest(args);
				// Each timeout is awaited before the next request is sent.
				assertEquals(name, timedOut.poll(5, TimeUnit.SECONDS));
			}
		}
		finally
		{
			broker.stop();
			socket.close();
		}
	}

	private static BaseConference relaySettings(Server server, String serverAddress) throws Exception
	{
		// A conference used only to hold settings for createLink.
		BaseConference settings = new Conference(new Stream[0]);
		settings.setServerAddresses(new String[] { serverAddress });
		settings.setRelayUsernames(new String[] { "alice" });
		settings.setRelayPasswords(new String[] { "secret" });
		settings.setRelayRealms(new String[] { server.getRealm() });
		// With private and public candidates suppressed, only relay candidates remain, so the
		// links can only come up relayed.
		settings.setSuppressPrivateCandidates(true);
		settings.setSuppressPublicCandidates(true);
		return settings;
	}

	private void assertRelayedLink(BaseConference settings, VirtualAdapter adapterA, VirtualAdapter adapterB) throws Exception
	{
		Stream streamA = audioStream(EncryptionMode.Null), streamB = audioStream(EncryptionMode.Null);
		Link a = createLink(streamA, settings, adapterA), b = createLink(streamB, settings, adapterB);
		CountDownLatch up = upLatch(a, b);
		connect(a, b, new LinkedBlockingQueue<Boolean>());
		assertTrue(up.await(30, TimeUnit.SECONDS));
		assertTrue(a.getIsRelayed());
		assertCarriesRtpAndRtcp(a, b, streamA, streamB);
		a.close();
	}

	@Test
	public void linkThroughTheServerComesUpRelayed() throws Exception
	{
		Server server = new Server();
		// Authentication returns the same password the settings supply.
		server.enableRelay(e -> new RelayAuthenticateResult("secret"));
		// Port 0 lets the system pick a free port, read back through getLocalPort.
		server.start("127.0.0.1", 0);
		try
		{
			assertRelayedLink(relaySettings(server, "127.0.0.1:" + server.getLocalPort()), null, null);
		}
		finally
		{
			server.stop();
		}
	}

	@Test
	public void linksOnVirtualAdaptersComeUpThroughAServerOnOne() throws Exception
	{
		Server server = new Server();
		// The server and each link sit on different virtual adapter addresses in the loopback
		// range.
		server.setVirtualAdapter(new VirtualAdapter("127.0.0.20"));
		server.enableRelay(e -> new RelayAuthenticateResult("secret"));
		server.start("127.0.0.20", 3478);
		try
		{
			assertRelayedLink(relaySettings(server, "127.0.0.20:3478"), new VirtualAdapter("127.0.0.21"), new VirtualAdapter("127.0.0.22"));
		}
		finally
		{
			server.stop();
		}
	}
}
