package fm.icelink.webrtc;

import fm.Delegate;
import fm.SingleAction;

/**
 * A source of local sound for a LocalMediaStream. Once started it raises OnCapture with each
 * 20 ms frame of 16-bit linear samples (8000 Hz mono, little-endian), its volume applied; muted,
 * the frames are silence, so the peer keeps receiving a steady stream.
 */
public abstract class AudioCaptureProvider
{
	/**
	 * Volatile, so a change is seen by the thread raising frames at its next frame.
	 */
	private volatile boolean _isMuted;
	private volatile float _volume = 1.0f;
	private SingleAction<byte[]> _onCapture;

	/**
	 * Opens the device and starts raising frames; throws when the device cannot be opened.
	 */
	public abstract void start() throws Exception;

	public abstract void stop();

	/**
	 * The names of the devices this provider can capture from.
	 */
	public abstract String[] getDeviceNames();

	/**
	 * Replaces the captured sound with silence; returns true once muted.
	 */
	public boolean mute()
	{
		_isMuted = true;
		return true;
	}

	public boolean unmute()
	{
		_isMuted = false;
		return true;
	}

	public boolean getIsMuted()
	{
		return _isMuted;
	}

	/**
	 * The gain applied to the captured samples, 1 leaving them as they are.
	 */
	public float getVolume()
	{
		return _volume;
	}

	public void setVolume(float value)
	{
		_volume = value;
	}

	public SingleAction<byte[]> addOnCapture(SingleAction<byte[]> value)
	{
		// Adds to any handlers already set. The same handler is returned so it can later be passed
		// to removeOnCapture.
		_onCapture = Delegate.combine(_onCapture, value);
		return value;
	}

	public void removeOnCapture(SingleAction<byte[]> value)
	{
		_onCapture = Delegate.remove(_onCapture, value);
	}

	/**
	 * Applies volume and mute to a captured frame and raises OnCapture with it.
	 */
	protected void raiseCapture(byte[] frame)
	{
		// Muted, the gain is 0, so a frame of silence still goes out instead of none.
		Pcm.scale(frame, _isMuted ? 0.0 : _volume);
		// Read once into a local, so a handler removed meanwhile cannot leave a null between the
		// test and the call.
		SingleAction<byte[]> onCapture = _onCapture;
		if (onCapture != null)
		{
			onCapture.invoke(frame);
		}
	}
}
