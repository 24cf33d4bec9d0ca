package fm.icelink.webrtc.applet;

import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;

/**
 * Captures the whole default screen through java.awt.Robot, scaled to the set size, previewing
 * through the RemotingServer.
 */
public class RemotingScreenCaptureProvider extends RemotingVideoCaptureProvider
{
	private volatile Robot _robot;

	public RemotingScreenCaptureProvider(RemotingVideoRenderProvider preview)
	{
		super(preview);
	}

	/**
	 * Takes hold of the default screen; throws without a display.
	 */
	@Override
	protected void open(int width, int height) throws Exception
	{
		// Width and height go unused. The whole screen is captured and scaled afterwards.
		_robot = new Robot();
	}

	@Override
	protected BufferedImage grab()
	{
		// The screen size is read on every grab, so a resolution change shows at the next frame.
		// Only the default screen is captured, whichever names getDeviceNames lists.
		return _robot.createScreenCapture(new Rectangle(Toolkit.getDefaultToolkit().getScreenSize()));
	}

	@Override
	protected void close()
	{
		_robot = null;
	}

	/**
	 * The ids of the screens.
	 */
	@Override
	public String[] getDeviceNames()
	{
		GraphicsDevice[] screens = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
		String[] names = new String[screens.length];
		for (int i = 0; i < screens.length; i++)
		{
			// The form of these ids depends on the platform.
			names[i] = screens[i].getIDstring();
		}
		return names;
	}
}
