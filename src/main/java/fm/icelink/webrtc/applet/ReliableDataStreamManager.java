package fm.icelink.webrtc.applet;

import fm.icelink.webrtc.ReliableDataStream;

/**
 * Registers ReliableDataStream instances by ID.
 */
public class ReliableDataStreamManager extends BaseManager<ReliableDataStream>
{
}
