package fm.icelink.webrtc.applet;

import fm.Log;
import fm.icelink.webrtc.VideoCaptureProvider;

import java.awt.image.BufferedImage;

/**
 * A video capture provider whose preview renders through the RemotingServer. Started, it opens
 * its device and grabs frames on a thread of its own at the set frame rate until stopped, when
 * the thread closes the device.
 */
public abstract class RemotingVideoCaptureProvider extends VideoCaptureProvider
{
	private volatile Thread _thread;

	protected RemotingVideoCaptureProvider(RemotingVideoRenderProvider preview)
	{
		super(preview);
	}

	@Override
	public RemotingVideoRenderProvider getPreview()
	{
		return (RemotingVideoRenderProvider)super.getPreview();
	}

	/**
	 * Opens the device for frames of about the given size; throws when it cannot be opened.
	 */
	protected abstract void open(int width, int height) throws Exception;

	/**
	 * The device's next frame, of any size, or null if there is none.
	 */
	protected abstract BufferedImage grab() throws Exception;

	protected abstract void close();

	@Override
	public void start() throws Exception
	{
		// Opened on the caller's thread, so a device that will not open throws from start and no
		// thread starts.
		open(getWidth(), getHeight());
		Thread thread = new Thread(this::capture, getClass().getSimpleName());
		thread.setDaemon(true);
		// The field names the one thread that may keep capturing. A thread that finds it changed
		// exits after its current frame and closes the device.
		_thread = thread;
		thread.start();
	}

	private void capture()
	{
		Thread thread = Thread.currentThread();
		try
		{
			while (_thread == thread)
			{
				long started = System.nanoTime();
				try
				{
					BufferedImage frame = grab();
					// Checked again so a frame grabbed after stop is not raised.
					if (frame != null && _thread == thread)
					{
						raiseCapture(frame);
					}
				}
				catch (Exception ex)
				{
					Log.error("Could not capture video.", ex);
				}
				// Sleeps out the rest of one frame period. At 15 fps the period is 66 ms, so a 20
				// ms grab is followed by a 46 ms sleep. A grab longer than the period gives no
				// sleep. A frame rate of 0 or less is treated as 1.
				Thread.sleep(Math.max(0, 1000 / Math.max(1, getFrameRate()) - (System.nanoTime() - started) / 1000000));
			}
		}
		catch (InterruptedException ex)
		{
			// stopped
		}
		finally
		{
			// Runs on the capture thread, after its last grab.
			close();
		}
	}

	@Override
	public void stop()
	{
		// Returns at once. The device is closed later, when the capture thread notices.
		_thread = null;
	}
}
