package fm.icelink.webrtc.applet;

import fm.icelink.webrtc.VideoStream;

/**
 * Registers VideoStream instances by ID.
 */
public class VideoStreamManager extends BaseManager<VideoStream>
{
}
