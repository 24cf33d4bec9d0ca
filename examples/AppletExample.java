/*
 * Two CoreApplet instances act as two browser pages in one process and are wired to each other in
 * memory. The offer and answer run as a chain of onSuccess callbacks, and each link's ICE
 * candidates are fed straight into the other page's link. Page objects print every callback they
 * receive, and can be given handlers for some of them. Main then reads one frame header from page
 * B's remoting socket, sends data over both kinds of data channel, queries a few media properties,
 * and closes page A's link.
 */
import com.github.sarxos.webcam.Webcam;
import com.github.sarxos.webcam.ds.dummy.WebcamDummyDriver;
import fm.LogLevel;
import fm.icelink.webrtc.LayoutScale;
import fm.icelink.webrtc.VideoSource;
import fm.icelink.webrtc.applet.CoreApplet;

import java.io.DataInputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import netscape.javascript.JSObject;

import org.json.JSONObject;

/**
 * Does the browsers' part for two pages on this machine: two CoreApplets, each page's callbacks
 * a JSObject that prints every call, and the offer, the answer and the candidates carried
 * between the pages in memory. Runs under a display (Xvfb): page A on the dummy webcam driver,
 * page B on the screen, both on the stand-in sound device of stubs/.
 */
public class AppletExample
{
	/**
	 * Takes the place of the page's JSObject: every call the applet makes is printed with its
	 * arguments and then passed to a registered handler.
	 */
	static class Page extends JSObject
	{
		String name;
		/**
		 * Callback name to handler; registering a name a second time replaces the earlier handler.
		 */
		HashMap<String, Consumer<Object[]>> handlers = new HashMap<String, Consumer<Object[]>>();

		Page(String name)
		{
			this.name = name;
		}

		/**
		 * Returns this so handlers can be chained on a newly built Page.
		 */
		Page on(String method, Consumer<Object[]> handler)
		{
			handlers.put(method, handler);
			return this;
		}

		public Object call(String method, Object... args)
		{
			System.out.println("[" + name + "] " + method + Arrays.toString(args));
			// A method with no handler gets a no-op, so every callback is printed even when
			// nothing reacts to it; the applet always gets null back.
			handlers.getOrDefault(method, a -> { }).accept(args);
			return null;
		}

		/**
		 * Only call does anything; these members ignore their input and return null or nothing.
		 */
		public Object eval(String script) { return null; }
		public Object getMember(String member) { return null; }
		public void setMember(String member, Object value) { }
		public void removeMember(String member) { }
		public Object getSlot(int index) { return null; }
		public void setSlot(int index, Object value) { }
	}

	public static void main(String[] args) throws Exception
	{
		// Set before any CoreApplet is built, so page A's camera media stream is created through
		// this driver.
		Webcam.setDriver(new WebcamDummyDriver(1));
		CoreApplet[] pages = { new CoreApplet(), new CoreApplet() };
		String[] names = { "page A", "page B" }, lms = new String[2], links = new String[2];
		// Only page A's applet gets a log sink, at Warn; each log line comes back as a call
		// printed under "[log]".
		pages[0].attachLog(LogLevel.Warn.getAssignedValue(), new Page("log"));
		// initialized waits for both l_initialize completions and up for both onUp callbacks, so
		// each latch starts at 2.
		CountDownLatch initialized = new CountDownLatch(2), up = new CountDownLatch(2);
		for (int i = 0; i < 2; i++)
		{
			// Index of the peer page: 0 gives 1, 1 gives 0.
			int other = 1 - i;
			// page A shows the (dummy) camera, page B its screen
			lms[i] = pages[i].lms_create(LayoutScale.Contain.getAssignedValue(), LayoutScale.Contain.getAssignedValue(), (i == 0 ? VideoSource.Camera : VideoSource.Screen).getAssignedValue());
			// Streams are created from the local media after lms_start succeeds. The 10-second
			// await's result is ignored, so a timeout just lets the loop go on.
			CountDownLatch started = new CountDownLatch(1);
			pages[i].lms_start(lms[i], "{}", new Page(names[i] + " lms_start").on("onSuccess", a -> started.countDown()));
			started.await(10, TimeUnit.SECONDS);
			String audio = pages[i].as_create(lms[i], true);
			String video = pages[i].vs_create(lms[i], true);
			// Each data channel is cached with its label before its create call, and the returned
			// ids go into the link below.
			pages[i].dcs_cache("{\"label\":\"chat\"}", new Page(names[i] + " chat"));
			String data = pages[i].dcs_create(true);
			pages[i].rds_cache("{\"label\":\"files\"}", new Page(names[i] + " files"));
			String reliable = pages[i].rds_create();
			links[i] = pages[i].l_create();
			// Stream ids are passed as one JSON array in the order audio, video, data, reliable.
			// The onCandidate lambda reads links[other] only when it fires, after both links
			// exist, and passes on just the "candidate" object from the event JSON.
			pages[i].l_initialize(links[i], "[]", "[]", "[]", "[]", new org.json.JSONArray(new String[] { audio, video, data, reliable }).toString(), new Page(names[i] + " link")
				.on("onComplete", a -> initialized.countDown())
				.on("onUp", a -> up.countDown())
				.on("onCandidate", a -> pages[other].l_addRemoteCandidate(links[other], new JSONObject((String)a[0]).getJSONObject("candidate").toString())));
		}
		// The offer is made only after both links have finished initializing.
		initialized.await(10, TimeUnit.SECONDS);

		// Each step starts inside the previous step's onSuccess, fixing the order: A offers, B
		// accepts the offer, B answers, A accepts the answer.
		pages[0].l_createOffer(links[0], "{}", new Page("page A createOffer").on("onSuccess", offer ->
			pages[1].l_accept(links[1], (String)offer[0], new Page("page B accept").on("onSuccess", accepted ->
				pages[1].l_createAnswer(links[1], "{}", new Page("page B createAnswer").on("onSuccess", answer ->
					pages[0].l_accept(links[0], (String)answer[0], new Page("page A accept"))))))));
		// The process ends with status 1 unless both pages report their link up within 30 seconds.
		if (!up.await(30, TimeUnit.SECONDS))
		{
			System.out.println("The link did not come up.");
			System.exit(1);
		}

		// a page-side video container for page B's remote video
		pages[1].vrp_setRemoteStream(links[1], "remote-video");
		// Connects over loopback to page B's remoting port and sends the container name, ending in
		// a newline. The two ints read back are big-endian, as DataInputStream reads them, and are
		// printed as width x height.
		try (Socket container = new Socket("127.0.0.1", pages[1].getRemotingPort()))
		{
			container.getOutputStream().write("remote-video\n".getBytes(StandardCharsets.UTF_8));
			DataInputStream frames = new DataInputStream(container.getInputStream());
			System.out.println("video container got a frame of " + frames.readInt() + "x" + frames.readInt());
		}

		// The RTP data channel and the reliable channel are each picked by the label they were
		// cached with.
		pages[0].l_sendData(links[0], "{\"label\":\"chat\"}", "hello over RTP");
		pages[0].l_sendReliableString(links[0], "{\"label\":\"files\"}", "hello over SCTP");
		pages[0].l_sendReliableBytes(links[0], "{\"label\":\"files\"}", "AAE=");
		// The mute is read back from the same local media id to show that it took effect.
		pages[0].lms_muteAudio(lms[0]);
		System.out.println("page A audio muted: " + pages[0].arp_getIsMutedLocal(lms[0]));
		System.out.println("page B remote volume set: " + pages[1].arp_setVolumeRemote(links[1], 0.5f));
		System.out.println("page B remote video width: " + pages[1].vrp_getVideoWidthRemote(links[1]));
		System.out.println("page A link was up: " + pages[0].l_getWasUp(links[0]));
		// Gives the sends time to arrive and their callbacks time to print.
		Thread.sleep(1000);

		System.out.println("an unknown link id:");
		// A link id that l_create never returned; whatever the applet prints for it appears under
		// the line above.
		pages[0].l_sendData("no-such-link", "{\"label\":\"chat\"}", "lost");
		pages[0].l_close3(links[0], "{\"reason\":\"Example done.\"}", new Page("page A close"));
		// Lets the close callback print before exit ends the process along with any threads the
		// applets still run.
		Thread.sleep(1000);
		System.exit(0);
	}
}
