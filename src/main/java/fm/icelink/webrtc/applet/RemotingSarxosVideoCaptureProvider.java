package fm.icelink.webrtc.applet;

import com.github.sarxos.webcam.Webcam;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

/**
 * Captures the default camera through com.github.sarxos.webcam, previewing through the
 * RemotingServer.
 */
public class RemotingSarxosVideoCaptureProvider extends RemotingVideoCaptureProvider
{
	private volatile Webcam _webcam;

	public RemotingSarxosVideoCaptureProvider(RemotingVideoRenderProvider preview)
	{
		super(preview);
	}

	/**
	 * Opens the default camera at the smallest of its sizes that covers the set size, or at its
	 * largest if none does; frames are scaled to the set size.
	 */
	@Override
	protected void open(int width, int height) throws Exception
	{
		Webcam webcam = Webcam.getDefault();
		if (webcam == null)
		{
			throw new Exception("No camera found.");
		}
		Dimension best = null;
		long bestScore = Long.MAX_VALUE;
		for (Dimension size : webcam.getViewSizes())
		{
			long area = (long)size.width * size.height;
			// A size that covers the request scores its area, so the smallest such size wins. A
			// size that does not cover it scores 2^40 minus its area, which is above any real
			// area, so among those the largest wins. With sizes 320x240, 640x480 and 1280x720, a
			// request of 640x480 picks 640x480 and a request of 1920x1080 picks 1280x720.
			long score = size.width >= width && size.height >= height ? area : (1L << 40) - area;
			if (score < bestScore)
			{
				best = size;
				bestScore = score;
			}
		}
		// best stays null only when the camera lists no sizes. The camera then keeps its own size.
		if (best != null)
		{
			webcam.setViewSize(best);
		}
		webcam.open();
		// Assigned only after open succeeds, so grab and close see an opened camera.
		_webcam = webcam;
	}

	@Override
	protected BufferedImage grab()
	{
		return _webcam.getImage();
	}

	@Override
	protected void close()
	{
		_webcam.close();
	}

	@Override
	public String[] getDeviceNames()
	{
		ArrayList<String> names = new ArrayList<String>();
		for (Webcam webcam : Webcam.getWebcams())
		{
			names.add(webcam.getName());
		}
		return names.toArray(new String[0]);
	}
}
