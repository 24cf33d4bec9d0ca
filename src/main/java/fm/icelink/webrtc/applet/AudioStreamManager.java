package fm.icelink.webrtc.applet;

import fm.icelink.webrtc.AudioStream;

/**
 * Registers AudioStream instances by ID.
 */
public class AudioStreamManager extends BaseManager<AudioStream>
{
}
