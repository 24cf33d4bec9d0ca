package fm.icelink.webrtc;

/**
 * Plays the sound received from one peer. An AudioStream starts one per link that comes up and
 * stops it when the link goes down; in between it renders each received frame of 16-bit linear
 * samples (8000 Hz mono, little-endian), to which the provider's volume and mute are applied.
 */
public abstract class AudioRenderProvider
{
	/**
	 * Volatile, so a change made on another thread applies from the next rendered frame.
	 */
	private volatile boolean _isMuted;
	private volatile float _volume = 1.0f;

	/**
	 * Opens the output device; throws when it cannot be opened.
	 */
	public abstract void start() throws Exception;

	public abstract void stop();

	/**
	 * Plays samples that already carry volume and mute.
	 */
	protected abstract void play(byte[] pcm);

	/**
	 * Applies volume and mute to a received frame and plays it.
	 */
	public void render(byte[] pcm)
	{
		// Muted, the gain is 0, so play still gets every frame, as silence.
		Pcm.scale(pcm, _isMuted ? 0.0 : _volume);
		play(pcm);
	}

	/**
	 * Plays silence in place of what is received; returns true once muted.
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
	 * The gain applied to the received samples, 1 leaving them as they are.
	 */
	public float getVolume()
	{
		return _volume;
	}

	public void setVolume(float value)
	{
		_volume = value;
	}
}
