/*
 * Two Conference objects in one process, linked through a local Server used for relay, with all
 * signalling passed in memory. Each MemorySignalProvider registers itself in the static providers
 * map under its id. Sending an offer, answer or candidate looks up the peer by id and raises the
 * matching receive event on a single executor thread. Main waits until both sides report the link
 * up, exchanges three RTP packets each way, prints the candidate types, then unlinks and stops the
 * server.
 */
import fm.icelink.Conference;
import fm.icelink.ReceiveCandidateArgs;
import fm.icelink.ReceiveOfferAnswerArgs;
import fm.icelink.RelayAuthenticateResult;
import fm.icelink.RTPPacket;
import fm.icelink.SendCandidateArgs;
import fm.icelink.SendOfferAnswerArgs;
import fm.icelink.Server;
import fm.icelink.SignalProvider;
import fm.icelink.Stream;
import fm.icelink.StreamFormat;
import fm.icelink.StreamType;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Two conferences in one process, linked through a Server and a signal provider that hands
 * offers, answers and candidates from one to the other in memory.
 */
public class ConferenceExample
{
	/**
	 * Id to provider; filled by the MemorySignalProvider constructor, so a peer must exist before
	 * anyone sends to it.
	 */
	static HashMap<String, MemorySignalProvider> providers = new HashMap<String, MemorySignalProvider>();
	/**
	 * One worker thread delivers each signal off the sender's thread, one at a time and in send
	 * order.
	 */
	static ExecutorService network = Executors.newSingleThreadExecutor();

	static class MemorySignalProvider extends SignalProvider
	{
		String id;

		MemorySignalProvider(String id)
		{
			this.id = id;
			providers.put(id, this);
		}

		public void sendOfferAnswer(SendOfferAnswerArgs args)
		{
			MemorySignalProvider peer = providers.get(args.getPeerId());
			// The sender's own id goes in the receive args, so the peer knows which conference the
			// offer or answer came from.
			network.execute(() -> peer.raiseReceivedOfferAnswer(new ReceiveOfferAnswerArgs(id, args.getOfferAnswer(), null)));
		}

		public void sendCandidate(SendCandidateArgs args)
		{
			MemorySignalProvider peer = providers.get(args.getPeerId());
			network.execute(() -> peer.raiseReceivedCandidate(new ReceiveCandidateArgs(id, args.getCandidate(), null)));
		}
	}

	/**
	 * The relay username, password and realm must match the server: enableRelay in main answers
	 * "secret" for any username. The up latch is shared, so it reaches zero only after both
	 * conferences see the link up.
	 */
	static Conference conference(String id, String serverAddress, String realm, Stream stream, CountDownLatch up) throws Exception
	{
		Conference conference = new Conference(serverAddress, stream);
		conference.setRelayUsernames(new String[] { "alice" });
		conference.setRelayPasswords(new String[] { "secret" });
		conference.setRelayRealms(new String[] { realm });
		// host candidates on the loopback address only
		conference.setPrivateIPAddresses(new String[] { "127.0.0.1" });
		conference.setSignalProvider(new MemorySignalProvider(id));
		conference.addOnLinkUp(e -> up.countDown());
		conference.addOnLinkReceiveRTP(e -> System.out.println(id + " received " + new String(e.getPacket().getPayload(), StandardCharsets.UTF_8)));
		return conference;
	}

	public static void main(String[] args) throws Exception
	{
		Server server = new Server();
		server.enableRelay(e -> new RelayAuthenticateResult("secret"));
		// Port 0 lets the system choose a free port, which getLocalPort then reads for the address
		// the conferences use.
		server.start("127.0.0.1", 0);
		String serverAddress = "127.0.0.1:" + server.getLocalPort();

		Stream streamA = new Stream(StreamType.Audio, new StreamFormat("PCMU", 8000));
		Stream streamB = new Stream(StreamType.Audio, new StreamFormat("PCMU", 8000));
		CountDownLatch up = new CountDownLatch(2);
		Conference a = conference("a", serverAddress, server.getRealm(), streamA, up);
		Conference b = conference("b", serverAddress, server.getRealm(), streamB, up);
		// Only a starts the link; b takes part through the offer and candidates its signal
		// provider receives.
		a.link("b");
		if (!up.await(30, TimeUnit.SECONDS))
		{
			System.out.println("The link did not come up.");
			System.exit(1);
		}

		for (int i = 1; i <= 3; i++)
		{
			// Each packet names its target peer by id, and the receiving side prints the payload
			// as UTF-8 text.
			a.sendRTP(streamA, streamA.getFormats()[0], new RTPPacket(("packet " + i + " from a").getBytes(StandardCharsets.UTF_8)), "b");
			b.sendRTP(streamB, streamB.getFormats()[0], new RTPPacket(("packet " + i + " from b").getBytes(StandardCharsets.UTF_8)), "a");
		}
		Thread.sleep(1000);
		// Both lists come from a's link to b: the local types are a's and the remote types are
		// b's.
		System.out.println("a's side of the link: " + Arrays.toString(a.getLink("b").getLocalCandidateTypes()) + ", b's side: " + Arrays.toString(a.getLink("b").getRemoteCandidateTypes()));

		a.unlinkAll();
		// Gives the unlink time to finish before the server it may be relaying through is stopped.
		Thread.sleep(500);
		server.stop();
		System.exit(0);
	}
}
