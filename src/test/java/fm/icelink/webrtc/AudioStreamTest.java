/*
 * Brings up two links that carry audio between a sending and a listening LocalMediaStream. It
 * checks the RTP packets and the playback written to WAV files: pitch by counting zero crossings,
 * and loudness by RMS. It then checks the effect of halving the remote volume and of muting.
 * Helpers pick the largest playback file and decode its 16-bit little-endian samples after the
 * 44-byte header. A second test makes capture fail through a system property and checks the
 * failure arguments.
 */
package fm.icelink.webrtc;

import static org.junit.jupiter.api.Assertions.*;

import fm.icelink.Link;
import fm.icelink.LinkTest;
import fm.icelink.RTPPacket;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Sound between two links in one process, through the stand-in sound device of stubs/java (a
 * 440 Hz capture tone; playback written to WAV files named by fm.icelink.stubs.wavFile).
 */
public class AudioStreamTest
{
	/**
	 * Two links carrying an AudioStream each on the local streams, brought up as
	 * fm.icelink.LinkTest does.
	 */
	private static Link[] connect(LocalMediaStream offerer, LocalMediaStream answerer) throws Exception
	{
		// Each link carries an AudioStream over one of the two local streams. The first argument
		// is treated as the offerer and the second as the answerer.
		Link[] links = { LinkTest.createLink(new AudioStream(offerer, false), null), LinkTest.createLink(new AudioStream(answerer, false), null) };
		CountDownLatch up = LinkTest.upLatch(links);
		LinkTest.connect(links[0], links[1], new LinkedBlockingQueue<Boolean>());
		assertTrue(up.await(20, TimeUnit.SECONDS));
		return links;
	}

	/**
	 * The playback file that holds the most sound.
	 */
	private static byte[] heard(Path dir) throws Exception
	{
		// The search starts from an empty array, so an empty directory yields no bytes. On equal
		// lengths the earlier file is kept.
		byte[] heard = new byte[0];
		for (File file : dir.toFile().listFiles())
		{
			byte[] bytes = Files.readAllBytes(file.toPath());
			heard = bytes.length > heard.length ? bytes : heard;
		}
		return heard;
	}

	private static int sample(byte[] wav, int i)
	{
		// The low byte is masked to stay unsigned. The high byte shifts into place with its sign,
		// and the short cast restores a signed 16-bit sample.
		return (short)((wav[i] & 0xFF) | (wav[i + 1] << 8));
	}

	private static double rms(byte[] wav, int from)
	{
		double sum = 0;
		for (int i = from; i < wav.length - 1; i += 2)
		{
			sum += sample(wav, i) * sample(wav, i);
		}
		// The sum is divided by the number of samples from the offset onward. For example, 8000
		// bytes from the offset give 4000 samples.
		return Math.sqrt(sum / ((wav.length - from) / 2));
	}

	@Test
	public void theToneCapturedOnOneSideIsPlayedAtTheOtherWithItsVolumeAndMute(@TempDir Path dir) throws Exception
	{
		// The property is set before the streams are created, so playback files land in the
		// temporary directory.
		System.setProperty("fm.icelink.stubs.wavFile", dir.resolve("heard").toString());
		LocalMediaStream sender = new LocalMediaStream(), listener = new LocalMediaStream();
		sender.initialize();
		listener.initialize();
		Link[] links = connect(sender, listener);
		LinkedBlockingQueue<RTPPacket> packets = new LinkedBlockingQueue<RTPPacket>();
		links[1].addOnReceiveRTP(e -> packets.add(e.getPacket()));
		LinkedBlockingQueue<LocalStartSuccessArgs> started = new LinkedBlockingQueue<LocalStartSuccessArgs>();
		LocalStartArgs start = LocalStartArgs.fromJson("{}");
		start.setOnSuccess(started::add);
		sender.start(start);
		assertSame(sender, started.poll(5, TimeUnit.SECONDS).getLocalStream());
		assertArrayEquals(new String[] { "Stub Sound Device" }, sender.getAudioDeviceNames());

		// 20 ms PCMU packets: 160 samples, timestamps 160 apart, consecutive numbers, one SSRC.
		RTPPacket first = packets.poll(5, TimeUnit.SECONDS);
		for (int i = 1; i < 5; i++)
		{
			RTPPacket packet = packets.poll(5, TimeUnit.SECONDS);
			assertEquals(0, packet.getPayloadType());
			assertEquals(160, packet.getPayload().length);
			// Sequence deltas are used rather than subtraction, so the check still holds if the
			// numbers wrap.
			assertEquals(i, RTPPacket.getSequenceNumberDelta(packet.getSequenceNumber(), first.getSequenceNumber()));
			// Masking to 32 bits lets the expected timestamp wrap as RTP timestamps do.
			assertEquals((first.getTimestamp() + 160 * i) & 0xFFFFFFFFL, packet.getTimestamp());
			assertEquals(first.getSynchronizationSource(), packet.getSynchronizationSource());
		}

		// Half a second of playback is allowed to build up before the file is measured.
		Thread.sleep(500);
		byte[] wav = heard(dir);
		int crossings = 0;
		// Sample data starts at byte 44, so the loop starts at 46 to compare each sample with the
		// one before it. A step from negative to non-negative counts once per cycle.
		for (int i = 46; i < wav.length - 1; i += 2)
		{
			crossings += sample(wav, i - 2) < 0 && sample(wav, i) >= 0 ? 1 : 0;
		}
		// Crossings divided by seconds of audio, read as 8000 samples per second, must give 440 Hz
		// within 15. For example, 8000 samples is one second, and about 440 crossings pass.
		assertEquals(440, crossings / ((wav.length - 44) / 2 / 8000.0), 15);
		double loud = rms(wav, 44);
		// A sine of amplitude 16383 has an RMS of 16383 / sqrt(2), about 11585. The tolerance of
		// 1000 allows for codec loss.
		assertEquals(16383 / Math.sqrt(2), loud, 1000);

		assertTrue(LinkExtensions.setRemoteAudioVolume(links[1], 0.5f));
		// The 640 bytes skip 320 samples, 40 ms at 8000 Hz, so audio queued before the volume
		// change is not measured.
		int from = heard(dir).length + 640;
		Thread.sleep(400);
		// Half the volume must give half the RMS, within 0.05.
		assertEquals(0.5, rms(heard(dir), from) / loud, 0.05);

		sender.muteAudio();
		assertTrue(sender.getAudioIsMuted());
		Thread.sleep(100);
		// Measuring starts 100 ms after the mute, so sound already queued is left out.
		from = heard(dir).length;
		Thread.sleep(400);
		wav = heard(dir);
		// At least 4000 bytes must still be written, which shows playback goes on during the mute.
		// All of those samples must be exactly zero.
		assertTrue(wav.length - from > 4000);
		assertEquals(0, rms(wav, from));

		sender.stop();
		links[0].close();
		links[1].close();
		// The property is cleared so later tests do not write into this test's directory.
		System.clearProperty("fm.icelink.stubs.wavFile");
	}

	@Test
	public void startReportsFailureWhenTheMicrophoneCannotBeOpened() throws Exception
	{
		System.setProperty("fm.icelink.stubs.failCapture", "true");
		try
		{
			LocalMediaStream stream = new LocalMediaStream();
			stream.initialize();
			LinkedBlockingQueue<Object> results = new LinkedBlockingQueue<Object>();
			LocalStartArgs start = new LocalStartArgs();
			start.setOnSuccess(results::add);
			start.setOnFailure(results::add);
			stream.start(start);
			// The cast requires the first result to be a failure. A success would throw here.
			LocalStartFailureArgs failure = (LocalStartFailureArgs)results.poll(5, TimeUnit.SECONDS);
			// The JSON form of the failure must carry the exception's message under the key
			// exception.
			assertEquals(failure.getException().getMessage(), new JSONObject(failure.toJson()).getString("exception"));
		}
		finally
		{
			System.clearProperty("fm.icelink.stubs.failCapture");
		}
	}
}
