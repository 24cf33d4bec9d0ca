package fm.icelink.webrtc.applet;

import fm.icelink.webrtc.LocalMediaStream;

/**
 * Registers LocalMediaStream instances by ID.
 */
public class LocalMediaStreamManager extends BaseManager<LocalMediaStream>
{
}
