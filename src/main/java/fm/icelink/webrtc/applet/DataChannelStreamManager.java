package fm.icelink.webrtc.applet;

import fm.icelink.webrtc.DataChannelStream;

/**
 * Registers DataChannelStream instances by ID.
 */
public class DataChannelStreamManager extends BaseManager<DataChannelStream>
{
}
