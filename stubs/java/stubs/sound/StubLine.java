// A stand-in sound device for machines without a sound card. Capture: a sine tone (property
// fm.icelink.stubs.toneFrequency, default 440 Hz, half scale) at real-time pace; open fails if
// fm.icelink.stubs.failCapture is true. Playback: written to the WAV file named by
// fm.icelink.stubs.wavFile at open (default tmpdir/stub-playback) + "-N.wav", N counting opens.
package stubs.sound;

import java.io.*;
import java.nio.*;
import java.util.concurrent.atomic.AtomicInteger;
import javax.sound.sampled.*;

class StubLine implements TargetDataLine, SourceDataLine
{
	private static final AtomicInteger _files = new AtomicInteger();
	private final boolean _capture;
	private AudioFormat _format = new AudioFormat(8000f, 16, 1, true, false);
	private int _bufferSize;
	private volatile boolean _open, _running;
	private RandomAccessFile _file;
	private double _frequency;
	private long _frames, _startNanos;

	StubLine(boolean capture) { _capture = capture; }

	public void open(AudioFormat format, int bufferSize) throws LineUnavailableException
	{
		_format = format;
		_bufferSize = bufferSize;
		if (_capture)
		{
			if (Boolean.getBoolean("fm.icelink.stubs.failCapture")) { throw new LineUnavailableException("fm.icelink.stubs.failCapture"); }
			_frequency = Double.parseDouble(System.getProperty("fm.icelink.stubs.toneFrequency", "440"));
			_startNanos = System.nanoTime();
		}
		else
		{
			String name = System.getProperty("fm.icelink.stubs.wavFile", System.getProperty("java.io.tmpdir") + "/stub-playback") + "-" + _files.incrementAndGet() + ".wav";
			try { _file = new RandomAccessFile(name, "rw"); _file.setLength(0); writeHeader(); }
			catch (IOException ex) { throw new LineUnavailableException(ex.toString()); }
		}
		_open = true;
	}

	/** The WAV header for the data so far. */
	private void writeHeader() throws IOException
	{
		int data = (int)Math.max(0, _file.length() - 44), frameSize = _format.getFrameSize();
		ByteBuffer b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes()).putInt(36 + data).put("WAVEfmt ".getBytes()).putInt(16).putShort((short)1).putShort((short)_format.getChannels());
		b.putInt((int)_format.getSampleRate()).putInt((int)_format.getSampleRate() * frameSize).putShort((short)frameSize).putShort((short)16).put("data".getBytes()).putInt(data);
		_file.seek(0);
		_file.write(b.array());
		_file.seek(_file.length());
	}

	/** Blocks until the tone has played to the end of what it returns. */
	public int read(byte[] b, int off, int len)
	{
		int frameSize = _format.getFrameSize(), frames = len / frameSize;
		long due = _startNanos + (long)((_frames + frames) * 1e9 / _format.getFrameRate());
		try { for (long wait; _open && (wait = due - System.nanoTime()) > 0; ) { Thread.sleep(wait / 1000000, (int)(wait % 1000000)); } }
		catch (InterruptedException ex) { return 0; }
		if (!_open) { return 0; }
		for (int i = 0; i < frames; i++, _frames++)
		{
			int sample = (int)(16383 * Math.sin(2 * Math.PI * _frequency * _frames / _format.getSampleRate()));
			for (int c = 0, p = off + i * frameSize; c < _format.getChannels(); c++, p += 2)
			{
				b[p + (_format.isBigEndian() ? 1 : 0)] = (byte)sample;
				b[p + (_format.isBigEndian() ? 0 : 1)] = (byte)(sample >> 8);
			}
		}
		return frames * frameSize;
	}

	public synchronized int write(byte[] b, int off, int len)
	{
		if (!_open) { return 0; }
		try { _file.write(b, off, len); }
		catch (IOException ex) { throw new UncheckedIOException(ex); }
		return len;
	}

	public synchronized void close()
	{
		_open = _running = false;
		try { if (_file != null) { writeHeader(); _file.close(); _file = null; } }
		catch (IOException ex) { throw new UncheckedIOException(ex); }
	}

	public void open(AudioFormat format) throws LineUnavailableException { open(format, AudioSystem.NOT_SPECIFIED); }
	public void open() throws LineUnavailableException { open(_format); }
	public boolean isOpen() { return _open; }
	/**
	 * Returns at once, where a SourceDataLine's drain blocks until queued data has played. Here
	 * write puts bytes straight into the file.
	 */
	public void drain() { }
	public void flush() { }
	public void start() { _running = true; }
	public void stop() { _running = false; }
	public boolean isRunning() { return _running; }
	public boolean isActive() { return _running; }
	public AudioFormat getFormat() { return _format; }
	public int getBufferSize() { return _bufferSize; }
	/**
	 * Capture reports 0, although read produces data. On a TargetDataLine, available gives the
	 * bytes that can be read without blocking.
	 */
	public int available() { return _capture ? 0 : _bufferSize; }
	public int getFramePosition() { return (int)_frames; }
	public long getLongFramePosition() { return _frames; }
	public long getMicrosecondPosition() { return (long)(_frames * 1e6 / _format.getFrameRate()); }
	public float getLevel() { return AudioSystem.NOT_SPECIFIED; }
	public Line.Info getLineInfo() { return _capture ? StubMixer.Capture : StubMixer.Playback; }
	public Control[] getControls() { return new Control[0]; }
	public boolean isControlSupported(Control.Type c) { return false; }
	public Control getControl(Control.Type c) { throw new IllegalArgumentException(); }
	/**
	 * Listeners are dropped, so no OPEN, CLOSE, START or STOP events are sent, unlike a Line,
	 * which notifies its listeners of these.
	 */
	public void addLineListener(LineListener l) { }
	public void removeLineListener(LineListener l) { }
}
