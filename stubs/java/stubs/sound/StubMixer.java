// A stand-in sound device for machines without a sound card: a mixer of capture and playback
// lines (StubLine) of 16-bit signed PCM.
package stubs.sound;

import javax.sound.sampled.*;

class StubMixer implements Mixer
{
	// -1: AudioSystem.NOT_SPECIFIED
	private static final AudioFormat[] _formats = { new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, -1, 16, -1, -1, -1, false) };
	static final DataLine.Info Capture = new DataLine.Info(TargetDataLine.class, _formats, -1, -1);
	static final DataLine.Info Playback = new DataLine.Info(SourceDataLine.class, _formats, -1, -1);

	public Mixer.Info getMixerInfo() { return StubMixerProvider.Info; }
	public Line.Info[] getSourceLineInfo() { return new Line.Info[] { Playback }; }
	public Line.Info[] getTargetLineInfo() { return new Line.Info[] { Capture }; }
	public Line.Info[] getSourceLineInfo(Line.Info info) { return info.matches(Playback) ? getSourceLineInfo() : new Line.Info[0]; }
	public Line.Info[] getTargetLineInfo(Line.Info info) { return info.matches(Capture) ? getTargetLineInfo() : new Line.Info[0]; }
	public boolean isLineSupported(Line.Info info) { return info.matches(Capture) || info.matches(Playback); }

	public Line getLine(Line.Info info) throws LineUnavailableException
	{
		if (!isLineSupported(info)) { throw new IllegalArgumentException(info.toString()); }
		return new StubLine(info.matches(Capture));
	}

	public int getMaxLines(Line.Info info) { return -1; }
	/**
	 * Lines handed out by getLine are not tracked, so these arrays are empty. The Mixer interface
	 * returns the lines currently open.
	 */
	public Line[] getSourceLines() { return new Line[0]; }
	public Line[] getTargetLines() { return new Line[0]; }
	public void synchronize(Line[] l, boolean s) { throw new IllegalArgumentException(); }
	public void unsynchronize(Line[] l) { throw new IllegalArgumentException(); }
	public boolean isSynchronizationSupported(Line[] l, boolean s) { return false; }
	public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
	public void open() { }
	public void close() { }
	public boolean isOpen() { return true; }
	public Control[] getControls() { return new Control[0]; }
	public boolean isControlSupported(Control.Type c) { return false; }
	public Control getControl(Control.Type c) { throw new IllegalArgumentException(); }
	public void addLineListener(LineListener l) { }
	public void removeLineListener(LineListener l) { }
}
