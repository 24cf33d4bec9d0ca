package fm.icelink.webrtc.applet;

import fm.icelink.Stream;

/**
 * Registers streams of every kind (audio, video, data) by ID.
 */
public class StreamManager extends BaseManager<Stream>
{
}
