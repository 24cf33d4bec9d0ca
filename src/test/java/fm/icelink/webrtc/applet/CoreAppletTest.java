/*
 * Drives two CoreApplets the way pages' scripts would, with Page objects standing in for the
 * callback objects the bridge calls. Each applet caches a "chat" data channel, creates a data
 * stream and a link, and initializes the link. Each link's candidates are forwarded to the other
 * applet. The test then chains offer, accept, answer and accept through onSuccess callbacks and
 * waits for both links to come up. It sends data, checks that unknown link ids give no callbacks,
 * closes, and destroys both applets. The body runs on a display through VideoStreamTest.onDisplay.
 */
package fm.icelink.webrtc.applet;

import static org.junit.jupiter.api.Assertions.*;

import fm.icelink.webrtc.VideoStreamTest;

import java.io.IOException;
import java.net.Socket;
import java.time.Duration;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import netscape.javascript.JSObject;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Two pages' scripts driving two CoreApplets; the test carries offers, answers and candidates
 * between the pages. An applet needs a display, so the body runs on one (Xvfb where needed).
 */
public class CoreAppletTest
{
	/**
	 * The callbacks object a page hands the bridge: each call is recorded and handed to the
	 * handler of that name.
	 */
	static class Page extends JSObject
	{
		/**
		 * Every call's name is recorded, even when no handler is registered. This lets a test
		 * check that nothing was called back.
		 */
		LinkedBlockingQueue<String> calls = new LinkedBlockingQueue<String>();
		HashMap<String, Consumer<Object[]>> handlers = new HashMap<String, Consumer<Object[]>>();

		Page on(String name, Consumer<Object[]> handler)
		{
			handlers.put(name, handler);
			return this;
		}

		/**
		 * The bridge gets null from every call. The other JSObject members throw, so the bridge
		 * may only use call here.
		 */
		public Object call(String name, Object... args)
		{
			calls.add(name);
			if (handlers.containsKey(name))
			{
				handlers.get(name).accept(args);
			}
			return null;
		}

		public Object eval(String script) { throw new UnsupportedOperationException(); }
		public Object getMember(String name) { throw new UnsupportedOperationException(); }
		public void setMember(String name, Object value) { throw new UnsupportedOperationException(); }
		public void removeMember(String name) { throw new UnsupportedOperationException(); }
		public Object getSlot(int index) { throw new UnsupportedOperationException(); }
		public void setSlot(int index, Object value) { throw new UnsupportedOperationException(); }
	}

	@Test
	public void pagesLinkAndSendDataThroughTheBridge() throws Exception
	{
		VideoStreamTest.onDisplay(CoreAppletTest.class, "pages");
	}

	void pages() throws Exception
	{
		CoreApplet[] applets = { new CoreApplet(), new CoreApplet() };
		String[] links = new String[2];
		LinkedBlockingQueue<String> received = new LinkedBlockingQueue<String>();
		CountDownLatch initialized = new CountDownLatch(2), up = new CountDownLatch(2);
		for (int i = 0; i < 2; i++)
		{
			int other = 1 - i;
			// received gets the callback's first two arguments joined by a space; the second is
			// checked below to be the receiving link's id.
			applets[i].dcs_cache("{\"label\":\"chat\"}", new Page().on("onReceive", args -> received.add(args[0] + " " + args[1])));
			String dataStream = applets[i].dcs_create(false);
			links[i] = applets[i].l_create();
			Page linkPage = new Page()
				.on("onComplete", args -> initialized.countDown())
				.on("onUp", args -> up.countDown())
				.on("onCandidate", args -> applets[other].l_addRemoteCandidate(links[other], new JSONObject((String)args[0]).getJSONObject("candidate").toString()));
			// Ids are passed as JSON arrays of strings. Four lists are empty, and the last holds
			// the data stream created above.
			applets[i].l_initialize(links[i], "[]", "[]", "[]", "[]", "[\"" + dataStream + "\"]", linkPage);
		}
		assertTrue(initialized.await(10, TimeUnit.SECONDS));

		// Offer from 0, accepted by 1; answer from 1, accepted by 0. The innermost Page has no
		// handlers.
		applets[0].l_createOffer(links[0], "{}", new Page().on("onSuccess", offer ->
			applets[1].l_accept(links[1], (String)offer[0], new Page().on("onSuccess", accepted ->
				applets[1].l_createAnswer(links[1], "{}", new Page().on("onSuccess", answer ->
					applets[0].l_accept(links[0], (String)answer[0], new Page())))))));
		assertTrue(up.await(20, TimeUnit.SECONDS));
		assertTrue(applets[0].l_getWasUp(links[0]));

		applets[0].l_sendData(links[0], "{\"label\":\"chat\"}", "hello");
		String message = received.poll(5, TimeUnit.SECONDS);
		assertTrue(message.contains("hello") && message.endsWith(" " + links[1]), message);

		Page unknown = new Page();
		assertFalse(applets[0].l_getWasUp("no such link"));
		// An unknown link id must give no callback within 500 ms and must not throw.
		applets[0].l_createOffer("no such link", "{}", unknown);
		assertNull(unknown.calls.poll(500, TimeUnit.MILLISECONDS));
		applets[0].l_close1(links[0]);

		// unloading the page closes its remoting server, once its accept thread has woken
		for (CoreApplet applet : applets)
		{
			// After destroy, connections are retried every 50 ms until refused. This fails if the
			// remoting port still accepts after 5 seconds.
			applet.destroy();
			assertTimeoutPreemptively(Duration.ofSeconds(5), () ->
			{
				while (connects(applet.getRemotingPort()))
				{
					Thread.sleep(50);
				}
			});
		}
	}

	/**
	 * True when a TCP connection to the loopback port succeeds. try-with-resources closes the
	 * socket at once.
	 */
	private static boolean connects(int port)
	{
		try (Socket socket = new Socket("127.0.0.1", port))
		{
			return true;
		}
		catch (IOException ex)
		{
			return false;
		}
	}

	/**
	 * Runs the named test body; in a child JVM (one argument) exits with 0 when it passes.
	 */
	public static void main(String[] args) throws Exception
	{
		// Ignores the body name and runs pages. Exit codes work as in VideoStreamTest.main.
		try
		{
			new CoreAppletTest().pages();
		}
		catch (Throwable ex)
		{
			if (args.length > 1)
			{
				throw ex;
			}
			ex.printStackTrace();
			System.exit(1);
		}
		if (args.length == 1)
		{
			System.exit(0);
		}
	}
}
