package fm.icelink.webrtc;

import fm.Delegate;
import fm.SingleAction;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/**
 * A source of local video for a LocalMediaStream. Once started it captures frames at the video
 * parameters the stream gives it; each frame, scaled to the set size, goes to the preview render
 * provider and, unless muted, raises OnCapture for the stream's VideoStreams.
 */
public abstract class VideoCaptureProvider
{
	private final VideoRenderProvider _preview;
	private volatile boolean _isMuted;
	/**
	 * These fields are volatile because setVideoParameters and mute may run on a different thread
	 * from raiseCapture.
	 */
	private volatile int _width = 320;
	private volatile int _height = 240;
	private volatile int _frameRate = 15;
	private SingleAction<BufferedImage> _onCapture;

	/**
	 * @param preview Shows the captured frames locally; may be null.
	 */
	protected VideoCaptureProvider(VideoRenderProvider preview)
	{
		_preview = preview;
	}

	/**
	 * Opens the device and starts capturing; throws when the device cannot be opened.
	 */
	public abstract void start() throws Exception;

	public abstract void stop();

	/**
	 * The names of the devices this provider can capture from.
	 */
	public abstract String[] getDeviceNames();

	public VideoRenderProvider getPreview()
	{
		return _preview;
	}

	/**
	 * Stops handing frames to the streams (the preview goes on); returns true once muted.
	 */
	public boolean mute()
	{
		// The flag takes effect from the next raiseCapture, and the method always returns true.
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
	 * The size frames are scaled to, and the number of frames to capture per second.
	 */
	public void setVideoParameters(int width, int height, int frameRate)
	{
		_width = width;
		_height = height;
		_frameRate = frameRate;
	}

	public int getWidth()
	{
		return _width;
	}

	public int getHeight()
	{
		return _height;
	}

	public int getFrameRate()
	{
		return _frameRate;
	}

	public SingleAction<BufferedImage> addOnCapture(SingleAction<BufferedImage> value)
	{
		_onCapture = Delegate.combine(_onCapture, value);
		return value;
	}

	public void removeOnCapture(SingleAction<BufferedImage> value)
	{
		_onCapture = Delegate.remove(_onCapture, value);
	}

	/**
	 * Scales a captured frame to the set size, shows it in the preview and, unless muted, raises
	 * OnCapture with it.
	 */
	protected void raiseCapture(BufferedImage frame)
	{
		// The size is read once, so a concurrent setVideoParameters cannot mix two sizes within
		// one frame.
		int width = _width, height = _height;
		// Handlers always get TYPE_INT_RGB at the set size. The aspect ratio is not kept: 1280x720
		// is stretched into 320x240.
		if (frame.getWidth() != width || frame.getHeight() != height || frame.getType() != BufferedImage.TYPE_INT_RGB)
		{
			BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			Graphics2D graphics = scaled.createGraphics();
			graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			graphics.drawImage(frame, 0, 0, width, height, null);
			graphics.dispose();
			frame = scaled;
		}
		// The preview gets the frame even while muted; only OnCapture is gated.
		if (_preview != null)
		{
			_preview.render(frame);
		}
		// The handler is read once, so the one checked is the one invoked.
		SingleAction<BufferedImage> onCapture = _onCapture;
		if (!_isMuted && onCapture != null)
		{
			onCapture.invoke(frame);
		}
	}
}
