/*
 * Tests VP8 video: camera frames sent across a link and decoded, screen-capture frames, and
 * depacketizing with a lost packet and an extended payload descriptor. Rendered frames are read
 * back from a RemotingServer. connect joins a route and parses each frame message into a Frame on
 * a queue. Bodies that need a display go through onDisplay. It calls main in-process when a
 * display exists; otherwise it runs main in a child JVM on Xvfb and reads the exit code.
 */
package fm.icelink.webrtc;

import static org.junit.jupiter.api.Assertions.*;

import com.github.sarxos.webcam.Webcam;
import com.github.sarxos.webcam.ds.dummy.WebcamDummyDriver;

import fm.icelink.Link;
import fm.icelink.LinkTest;
import fm.icelink.RTPPacket;
import fm.icelink.webrtc.applet.RemotingSarxosVideoCaptureProvider;
import fm.icelink.webrtc.applet.RemotingScreenCaptureProvider;
import fm.icelink.webrtc.applet.RemotingServer;
import fm.icelink.webrtc.applet.RemotingVideoRenderProvider;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Robot;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

/**
 * VP8 video between two links in one process, shown through the remoting server: the webcam
 * package's dummy camera, and the screen through java.awt.Robot. Both need a display: without
 * one, each test starts Xvfb on a free display and runs its body in a child JVM there (skipped
 * when Xvfb is not installed).
 */
public class VideoStreamTest
{
	/**
	 * One frame message: width, height, the LayoutScale's assigned value, and RGB bytes, three per
	 * pixel (176x144 gives 76032 bytes).
	 */
	record Frame(int width, int height, int scale, byte[] rgb)
	{
	}

	/**
	 * The frame messages a page-side client of the route receives.
	 */
	private static LinkedBlockingQueue<Frame> connect(RemotingServer server, String routeId) throws Exception
	{
		// The client names its route with one UTF-8 line. Each frame then comes as four big-endian
		// ints (width, height, scale, byte count) followed by that many bytes.
		Socket socket = new Socket("127.0.0.1", server.getLocalPort());
		socket.getOutputStream().write((routeId + "\n").getBytes(StandardCharsets.UTF_8));
		DataInputStream in = new DataInputStream(socket.getInputStream());
		LinkedBlockingQueue<Frame> frames = new LinkedBlockingQueue<Frame>();
		Thread thread = new Thread(() ->
		{
			try
			{
				// The loop ends only when a read throws, for example when the server closes the
				// socket. The exception is swallowed, so the queue simply stops growing.
				while (true)
				{
					Frame frame = new Frame(in.readInt(), in.readInt(), in.readInt(), new byte[in.readInt()]);
					in.readFully(frame.rgb());
					frames.add(frame);
				}
			}
			catch (IOException ex)
			{
			}
		});
		// As a daemon, the reader does not keep the JVM alive after the body ends. This matters
		// for main in-process.
		thread.setDaemon(true);
		thread.start();
		return frames;
	}

	/**
	 * Mean absolute difference per byte, from 0 to 255; b must be at least as long as a. For
	 * example, [10, 200] against [12, 190] gives (2 + 10) / 2 = 6.
	 */
	private static double difference(byte[] a, byte[] b)
	{
		double sum = 0;
		for (int i = 0; i < a.length; i++)
		{
			// & 0xFF reads each signed byte as 0 to 255.
			sum += Math.abs((a[i] & 0xFF) - (b[i] & 0xFF));
		}
		return sum / a.length;
	}

	private static void start(LocalMediaStream stream) throws Exception
	{
		// Both callbacks feed one queue, so the poll returns whichever fires first. The test fails
		// on a failure result or on a 10-second timeout, where poll gives null.
		LinkedBlockingQueue<Object> started = new LinkedBlockingQueue<Object>();
		LocalStartArgs args = new LocalStartArgs();
		args.setOnSuccess(started::add);
		args.setOnFailure(started::add);
		stream.start(args);
		assertInstanceOf(LocalStartSuccessArgs.class, started.poll(10, TimeUnit.SECONDS));
	}

	@Test
	public void cameraFramesCrossTheLinkDecodedAtTheSetSizeAndStopWhenMuted() throws Exception
	{
		onDisplay(VideoStreamTest.class, "camera");
	}

	@Test
	public void screenCaptureYieldsFramesOfTheScreen() throws Exception
	{
		onDisplay(VideoStreamTest.class, "screen");
	}

	/**
	 * depacketize returns the whole frame once a packet completes it, and null otherwise.
	 */
	private static byte[] receive(Vp8Packetizer receiver, byte[] payload, int sequenceNumber, long timestamp, boolean marker)
	{
		RTPPacket packet = new RTPPacket(payload);
		packet.setSequenceNumber(sequenceNumber);
		packet.setTimestamp(timestamp);
		packet.setMarker(marker);
		return receiver.depacketize(packet);
	}

	@Test
	public void aFrameMissingAPacketIsDroppedAndDescriptorExtensionsAreSkipped()
	{
		// Seed 1 makes the frame repeatable. 2500 bytes split into at least the three payloads
		// used below.
		byte[] frame = new byte[2500];
		new Random(1).nextBytes(frame);
		byte[][] payloads = Vp8Packetizer.packetize(frame);
		Vp8Packetizer receiver = new Vp8Packetizer();
		// Sequence 65535 then 1 skips 0 across the wrap. The frame at timestamp 9 lacks a packet,
		// so even the marker packet yields null.
		assertNull(receive(receiver, payloads[0], 65535, 9, false));
		assertNull(receive(receiver, payloads[2], 1, 9, true));
		// X, I with a 15-bit PictureID, L and T before the frame's first bytes
		byte[] first = new byte[payloads[0].length + 5];
		// The six-byte descriptor replaces payloads[0]'s one-byte descriptor. Hence the copy
		// starts at offset 1 and the packet grows by 5 bytes.
		System.arraycopy(new byte[] { (byte)0x90, (byte)0xE0, (byte)0x81, 0x23, 7, 0 }, 0, first, 0, 6);
		System.arraycopy(payloads[0], 1, first, 6, payloads[0].length - 1);
		// Timestamp 10 starts a new frame. 65535, 0 and 1 are consecutive across the wrap, so the
		// third packet completes the original bytes without the extension bytes.
		assertNull(receive(receiver, first, 65535, 10, false));
		assertNull(receive(receiver, payloads[1], 0, 10, false));
		assertArrayEquals(frame, receive(receiver, payloads[2], 1, 10, true));
	}

	void camera() throws Exception
	{
		// The dummy driver offers one camera, named "Dummy Webcam 0" below.
		Webcam.setDriver(new WebcamDummyDriver(1));
		RemotingServer server = new RemotingServer();
		server.open();
		LocalMediaStream sender = new LocalMediaStream(), receiver = new LocalMediaStream();
		// The preview route shows frames as captured on the sending side. It is compared below
		// with what the receiver decodes.
		RemotingSarxosVideoCaptureProvider camera = new RemotingSarxosVideoCaptureProvider(new RemotingVideoRenderProvider(server, LayoutScale.Contain));
		camera.getPreview().setRouteId("preview");
		sender.setVideoCaptureProvider(camera);
		// no camera size: the camera opens at 320x240 and its frames are scaled down
		sender.setVideoParameters(176, 144, 10);
		// The receiving link creates its own render provider through this factory, with Cover
		// scaling.
		receiver.setCreateVideoRenderProvider(e -> new RemotingVideoRenderProvider(server, LayoutScale.Cover));
		Link[] links = { LinkTest.createLink(new VideoStream(sender, true), null), LinkTest.createLink(new VideoStream(receiver, true), null) };
		CountDownLatch up = LinkTest.upLatch(links);
		LinkTest.connect(links[0], links[1], new LinkedBlockingQueue<Boolean>());
		assertTrue(up.await(20, TimeUnit.SECONDS));
		((RemotingVideoRenderProvider)LinkExtensions.getLocalVideoRenderProvider(links[1])).setRouteId("remote");
		LinkedBlockingQueue<Frame> remote = connect(server, "remote"), preview = connect(server, "preview");
		LinkedBlockingQueue<RTPPacket> packets = new LinkedBlockingQueue<RTPPacket>();
		// The receiver's RTP packets are kept to check how frames are packetized.
		links[1].addOnReceiveRTP(e -> packets.add(e.getPacket()));
		start(sender);
		assertArrayEquals(new String[] { "Dummy Webcam 0" }, sender.getVideoDeviceNames());

		Frame frame = remote.poll(10, TimeUnit.SECONDS);
		// The receiver gets the size set by setVideoParameters, not the camera's 320x240, together
		// with Cover's scale value.
		assertEquals(Arrays.asList(176, 144, LayoutScale.Cover.getAssignedValue(), 176 * 144 * 3), Arrays.asList(frame.width(), frame.height(), frame.scale(), frame.rgb().length));
		assertEquals(Arrays.asList(176, 144), Arrays.asList(LinkExtensions.getRemoteVideoWidth(links[1]), LinkExtensions.getRemoteVideoHeight(links[1])));
		// what arrives is, up to coding loss, one of the frames the sender captured and previewed
		Thread.sleep(300);
		// Starts at the largest possible mean difference. Every preview frame gathered in the 300
		// ms before is tried, and the best must differ by less than 12.
		double closest = 255;
		for (Frame captured : preview)
		{
			closest = Math.min(closest, difference(captured.rgb(), frame.rgb()));
		}
		assertTrue(closest < 12, "differs by " + closest);

		// a frame's packets: one timestamp, S bit on the first, marker on the last, ~1100 bytes at most
		RTPPacket packet = packets.take();
		// Packets before the first one with the S bit belong to a frame already under way and are
		// skipped.
		while ((packet.getPayload()[0] & 0x10) == 0)
		{
			packet = packets.take();
		}
		long timestamp = packet.getTimestamp();
		// RTP payload types 96 and above are the dynamic range.
		assertTrue(packet.getPayloadType() >= 96);
		// Each packet before the marker is checked for size; the marker packet's own size is not.
		// Fewer than 10 packets must make up the frame.
		for (int count = 1; !packet.getMarker(); count++)
		{
			assertTrue(packet.getPayload().length <= 1100);
			packet = packets.take();
			assertEquals(timestamp, packet.getTimestamp());
			assertEquals(0, packet.getPayload()[0] & 0x10);
			assertTrue(count < 10);
		}

		// Muting at the sender stops frames to the receiver but not to the preview. The sleep and
		// clear discard frames already in flight.
		sender.muteVideo();
		assertTrue(sender.getVideoIsMuted());
		Thread.sleep(300);
		remote.clear();
		preview.clear();
		assertNull(remote.poll(1, TimeUnit.SECONDS));
		assertNotNull(preview.poll(1, TimeUnit.SECONDS));
		sender.unmuteVideo();
		assertNotNull(remote.poll(5, TimeUnit.SECONDS));

		// Muting remote video on the receiving link also stops the remote route's frames.
		assertTrue(LinkExtensions.muteRemoteVideo(links[1]));
		assertTrue(LinkExtensions.remoteVideoIsMuted(links[1]));
		Thread.sleep(300);
		remote.clear();
		assertNull(remote.poll(1, TimeUnit.SECONDS));

		sender.stop();
		links[0].close();
		links[1].close();
	}

	void screen() throws Exception
	{
		RemotingServer server = new RemotingServer();
		server.open();
		RemotingScreenCaptureProvider provider = new RemotingScreenCaptureProvider(new RemotingVideoRenderProvider(server, LayoutScale.Stretch));
		provider.getPreview().setRouteId("screen");
		LocalMediaStream local = new LocalMediaStream();
		local.setVideoCaptureProvider(provider);
		// Under onDisplay's Xvfb this is the 640x480 screen it creates.
		Dimension size = Toolkit.getDefaultToolkit().getScreenSize();
		int width = size.width, height = size.height;
		local.setVideoParameters(width, height, 5);
		LinkedBlockingQueue<Frame> frames = connect(server, "screen");
		start(local);
		Frame frame = frames.poll(10, TimeUnit.SECONDS);
		assertEquals(width, frame.width());
		assertEquals(height, frame.height());
		// Byte offset of the centre pixel, three bytes per pixel in row order. For 640x480 it is
		// (240 * 640 + 320) * 3 = 461760.
		int center = (height / 2 * width + width / 2) * 3;
		// The rendered centre pixel must match the screen exactly, as 24-bit RGB with red first.
		assertEquals(new Robot().getPixelColor(width / 2, height / 2).getRGB() & 0xFFFFFF, (frame.rgb()[center] & 0xFF) << 16 | (frame.rgb()[center + 1] & 0xFF) << 8 | (frame.rgb()[center + 2] & 0xFF));
		local.stop();
	}

	/**
	 * Runs a test body, named to the main method of the test class, here when there is a
	 * display, else in a child JVM on an Xvfb display of its own.
	 */
	public static void onDisplay(Class<?> testClass, String body) throws Exception
	{
		// With a display, the body runs in this JVM. The second argument makes main rethrow rather
		// than exit, and Method.invoke wraps the failure in an InvocationTargetException.
		if (!GraphicsEnvironment.isHeadless())
		{
			testClass.getMethod("main", String[].class).invoke(null, (Object)new String[] { body, "here" });
			return;
		}
		Process xvfb;
		try
		{
			// -displayfd 1 makes Xvfb write its display number to its standard output once it is
			// ready. That line is read below. Its error output is discarded.
			xvfb = new ProcessBuilder("Xvfb", "-displayfd", "1", "-screen", "0", "640x480x24", "-nolisten", "tcp").redirectError(ProcessBuilder.Redirect.DISCARD).start();
		}
		catch (IOException ex)
		{
			// An aborted assumption marks the test as skipped rather than failed.
			Assumptions.abort("No display, and Xvfb is not installed.");
			return;
		}
		try
		{
			String display = new BufferedReader(new InputStreamReader(xvfb.getInputStream())).readLine();
			String classPath = System.getProperty("java.class.path");
			// The test class loader's URLs are added to the child's class path. This lets classes
			// visible only to that loader reach the child.
			if (testClass.getClassLoader() instanceof URLClassLoader loader)
			{
				for (URL url : loader.getURLs())
				{
					classPath += File.pathSeparator + Paths.get(url.toURI());
				}
			}
			File log = File.createTempFile(testClass.getSimpleName(), ".log");
			log.deleteOnExit();
			// Uses the running JVM's own java binary. A single argument makes main exit 0 on
			// success and 1 on failure.
			ProcessBuilder child = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp", classPath, testClass.getName(), body);
			child.environment().put("DISPLAY", ":" + display);
			Process process = child.redirectErrorStream(true).redirectOutput(log).start();
			// The child gets 60 seconds and is destroyed either way. On failure, the message is
			// the child's combined output from the log file.
			boolean exited = process.waitFor(60, TimeUnit.SECONDS);
			process.destroy();
			assertTrue(exited && process.exitValue() == 0, Files.readString(log.toPath()));
		}
		finally
		{
			// Xvfb is stopped even when the child fails or the setup throws.
			xvfb.destroy();
		}
	}

	/**
	 * Runs the named test body; in a child JVM (one argument) exits with 0 when it passes.
	 */
	public static void main(String[] args) throws Exception
	{
		VideoStreamTest test = new VideoStreamTest();
		try
		{
			// Any name other than "camera" runs the screen body.
			if (args[0].equals("camera"))
			{
				test.camera();
			}
			else
			{
				test.screen();
			}
		}
		catch (Throwable ex)
		{
			// In-process (two arguments) the failure propagates to onDisplay.
			if (args.length > 1)
			{
				throw ex;
			}
			ex.printStackTrace();
			System.exit(1);
		}
		// Only the child calls exit. In-process, main returns so the test JVM keeps running.
		if (args.length == 1)
		{
			System.exit(0);
		}
	}
}
