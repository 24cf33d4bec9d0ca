package fm.icelink.webrtc.applet;

import fm.icelink.webrtc.LayoutScale;
import fm.icelink.webrtc.VideoRenderProvider;

import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;

/**
 * Renders video through a RemotingServer to the page-side containers of its route. Each frame
 * goes to them as a message of four big-endian 32-bit integers, width, height, layout scale
 * (LayoutScale's assigned value, -1 for none) and pixel byte count, followed by that many bytes
 * of pixels, three per pixel (red, green, blue), row by row from the top left. Frames rendered
 * before a route id is set go nowhere.
 */
public class RemotingVideoRenderProvider extends VideoRenderProvider
{
	private final RemotingServer _server;
	private final LayoutScale _scale;
	private volatile String _routeId;

	public RemotingVideoRenderProvider(RemotingServer server, LayoutScale scale)
	{
		_server = server;
		_scale = scale;
	}

	/**
	 * The id the page-side container showing this provider's video names when it connects.
	 */
	public String getRouteId()
	{
		return _routeId;
	}

	public void setRouteId(String value)
	{
		_routeId = value;
	}

	@Override
	protected void renderFrame(BufferedImage frame)
	{
		// Read once, so a concurrent setRouteId(null) cannot slip between the check and the send.
		String routeId = _routeId;
		if (routeId == null)
		{
			return;
		}
		int width = frame.getWidth(), height = frame.getHeight();
		// getRGB returns packed ARGB ints. The shifts below keep red, green and blue and drop
		// alpha.
		int[] pixels = frame.getRGB(0, 0, width, height, null, 0, width);
		// A 16-byte header plus 3 bytes per pixel. At 640x480 that is 307200 pixels, 921600 pixel
		// bytes and a 921616-byte message.
		ByteBuffer message = ByteBuffer.allocate(16 + pixels.length * 3);
		// ByteBuffer writes big-endian unless told otherwise.
		message.putInt(width).putInt(height).putInt(_scale == null ? -1 : _scale.getAssignedValue()).putInt(pixels.length * 3);
		for (int pixel : pixels)
		{
			message.put((byte)(pixel >> 16)).put((byte)(pixel >> 8)).put((byte)pixel);
		}
		_server.send(routeId, message.array());
	}
}
