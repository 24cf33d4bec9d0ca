/*
 * Checks that two conferences link and unlink each other through an in-memory signal provider, and
 * that linking to a peer that never answers ends in a timed-out down event. MemorySignalProvider
 * instances share a static registry keyed by peer id and one single-thread executor. Every offer,
 * answer and candidate is therefore delivered in send order, on a thread other than the sender's.
 * The conference helper turns each conference's up and down events into text lines in a queue,
 * which the tests poll with timeouts.
 */
package fm.icelink;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * Conferences that signal each other through a signal provider in memory.
 */
public class ConferenceTest
{
	/**
	 * Hands offers, answers and candidates to the provider registered under the peer id, on
	 * another thread, as a network would.
	 */
	static class MemorySignalProvider extends SignalProvider
	{
		/**
		 * Shared by every provider in the JVM, so ids must differ across tests; a later provider
		 * under the same id replaces the earlier one.
		 */
		private static ConcurrentHashMap<String, MemorySignalProvider> _providers = new ConcurrentHashMap<String, MemorySignalProvider>();
		/**
		 * One thread delivers every message, so messages keep their send order and are handled
		 * after the sender's call has returned.
		 */
		private static ExecutorService _network = Executors.newSingleThreadExecutor();
		private String _id;

		MemorySignalProvider(String id)
		{
			_id = id;
			_providers.put(id, this);
		}

		public void sendOfferAnswer(SendOfferAnswerArgs args)
		{
			// An unregistered peer id drops the message silently; this is how the peer in the
			// timeout test never answers.
			MemorySignalProvider peer = _providers.get(args.getPeerId());
			if (peer != null)
			{
				_network.execute(() -> peer.raiseReceivedOfferAnswer(new ReceiveOfferAnswerArgs(_id, args.getOfferAnswer(), null)));
			}
		}

		public void sendCandidate(SendCandidateArgs args)
		{
			MemorySignalProvider peer = _providers.get(args.getPeerId());
			if (peer != null)
			{
				_network.execute(() -> peer.raiseReceivedCandidate(new ReceiveCandidateArgs(_id, args.getCandidate(), null)));
			}
		}
	}

	private static Conference conference(String id, LinkedBlockingQueue<String> events) throws Exception
	{
		Conference conference = new Conference(LinkTest.audioStream(EncryptionMode.Null));
		conference.setPrivateIPAddresses(new String[] { "127.0.0.1" });
		conference.setSignalProvider(new MemorySignalProvider(id));
		// Lines read "id up peer" or "id down peer", with " timed out" appended for a timeout,
		// e.g. "lonely down nobody timed out".
		conference.addOnLinkUp(e -> events.add(id + " up " + e.getLink().getPeerId()));
		conference.addOnLinkDown(e -> events.add(id + " down " + e.getLink().getPeerId() + (e.getTimedOut() ? " timed out" : "")));
		return conference;
	}

	@Test
	public void conferencesLinkAndUnlinkThroughTheSignalProvider() throws Exception
	{
		LinkedBlockingQueue<String> eventsA = new LinkedBlockingQueue<String>(), eventsB = new LinkedBlockingQueue<String>();
		Conference a = conference("a", eventsA), b = conference("b", eventsB);
		assertTrue(a.link("b"));
		assertEquals("a up b", eventsA.poll(20, TimeUnit.SECONDS));
		assertEquals("b up a", eventsB.poll(20, TimeUnit.SECONDS));

		assertTrue(a.unlink("b"));
		assertEquals("a down b", eventsA.poll(10, TimeUnit.SECONDS));
		assertEquals("b down a", eventsB.poll(10, TimeUnit.SECONDS));
	}

	@Test
	public void linkToAPeerThatNeverAnswersTimesOut() throws Exception
	{
		LinkedBlockingQueue<String> events = new LinkedBlockingQueue<String>();
		Conference a = conference("lonely", events);
		// One second against a ten-second poll, so the down event can only come from this timeout.
		a.setTimeout(1000);
		assertTrue(a.link("nobody"));
		assertEquals("lonely down nobody timed out", events.poll(10, TimeUnit.SECONDS));
	}
}
