/*
 * Plays received linear audio on the default output device; start opens the line, play writes each
 * frame to it, and stop closes it.
 */
package fm.icelink.webrtc;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

/**
 * Plays received sound through javax.sound.sampled: a SourceDataLine of the system's default
 * output device.
 */
public class SoundAudioRenderProvider extends AudioRenderProvider
{
	private volatile SourceDataLine _line;

	@Override
	public void start() throws Exception
	{
		SourceDataLine line = AudioSystem.getSourceDataLine(Pcm.Format);
		// Ten 20 ms frames of 320 bytes give a 3200-byte, 200 ms buffer.
		line.open(Pcm.Format, Pcm.FrameBytes * 10);
		line.start();
		_line = line;
	}

	@Override
	protected void play(byte[] pcm)
	{
		// Reading the field once keeps a concurrent stop from nulling it mid-call; frames arriving
		// before start or after stop are dropped.
		SourceDataLine line = _line;
		if (line != null)
		{
			line.write(pcm, 0, pcm.length);
		}
	}

	@Override
	public void stop()
	{
		SourceDataLine line = _line;
		_line = null;
		if (line != null)
		{
			line.stop();
			line.close();
		}
	}
}
