package fm.icelink.webrtc;

import java.awt.image.BufferedImage;

/**
 * Shows video: the frames received from one peer (a VideoStream asks the LocalMediaStream's
 * factory for one per link that comes up), or a capture provider's local preview. Muted, it
 * drops the frames it is given.
 */
public abstract class VideoRenderProvider
{
	/**
	 * These fields are volatile because render may run on one thread while mute and the size
	 * getters are called from another.
	 */
	private volatile boolean _isMuted;
	private volatile int _videoWidth;
	private volatile int _videoHeight;

	/**
	 * Shows a frame that is not muted.
	 */
	protected abstract void renderFrame(BufferedImage frame);

	/**
	 * Notes the frame's size and shows it unless muted.
	 */
	public void render(BufferedImage frame)
	{
		// The size is recorded even while muted, so the getters follow the incoming video while it
		// is hidden.
		_videoWidth = frame.getWidth();
		_videoHeight = frame.getHeight();
		if (!_isMuted)
		{
			renderFrame(frame);
		}
	}

	/**
	 * The width of the last frame given, 0 before the first.
	 */
	public int getVideoWidth()
	{
		return _videoWidth;
	}

	/**
	 * The height of the last frame given, 0 before the first.
	 */
	public int getVideoHeight()
	{
		return _videoHeight;
	}

	/**
	 * Stops showing frames; returns true once muted.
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
}
