package fm.icelink.webrtc;

import fm.Log;

import java.util.ArrayList;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;

/**
 * Captures the microphone through javax.sound.sampled: a TargetDataLine of the system's default
 * capture device, read on a thread of its own in 20 ms frames.
 */
public class SoundAudioCaptureProvider extends AudioCaptureProvider
{
	/**
	 * Nothing in this class reads it.
	 */
	private boolean _isSafari;
	private volatile TargetDataLine _line;

	/**
	 * Set by the applet from the page's browser; kept for the provider's user.
	 */
	public boolean getIsSafari()
	{
		return _isSafari;
	}

	public void setIsSafari(boolean value)
	{
		_isSafari = value;
	}

	@Override
	public void start() throws Exception
	{
		TargetDataLine line = AudioSystem.getTargetDataLine(Pcm.Format);
		// The line buffers five frames: 1600 bytes, or 100 ms.
		line.open(Pcm.Format, Pcm.FrameBytes * 5);
		line.start();
		// The line is published before the thread starts. Capture runs only while _line is this
		// line, so stop or a second start ends the old loop.
		_line = line;
		Thread thread = new Thread(() -> capture(line), "SoundAudioCaptureProvider");
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Reads whole frames until the line is stopped or closed, when a read comes back short.
	 */
	private void capture(TargetDataLine line)
	{
		while (_line == line)
		{
			byte[] frame = new byte[Pcm.FrameBytes];
			// A short read comes from stop or close; the partial frame is discarded.
			if (line.read(frame, 0, frame.length) < frame.length)
			{
				break;
			}
			try
			{
				// A handler's exception is logged and capture goes on with the next frame.
				raiseCapture(frame);
			}
			catch (Exception ex)
			{
				Log.error("Could not deliver captured audio.", ex);
			}
		}
	}

	@Override
	public void stop()
	{
		TargetDataLine line = _line;
		// The field is cleared before closing, so the loop's check fails once the blocked read
		// returns.
		_line = null;
		if (line != null)
		{
			line.stop();
			line.close();
		}
	}

	/**
	 * The names of the mixers that offer a capture line in the PCMU format.
	 */
	@Override
	public String[] getDeviceNames()
	{
		DataLine.Info info = new DataLine.Info(TargetDataLine.class, Pcm.Format);
		ArrayList<String> names = new ArrayList<String>();
		for (Mixer.Info mixerInfo : AudioSystem.getMixerInfo())
		{
			if (AudioSystem.getMixer(mixerInfo).isLineSupported(info))
			{
				names.add(mixerInfo.getName());
			}
		}
		return names.toArray(new String[0]);
	}
}
