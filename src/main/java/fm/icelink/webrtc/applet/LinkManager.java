package fm.icelink.webrtc.applet;

import fm.icelink.Link;

/**
 * Registers Link instances by ID.
 */
public class LinkManager extends BaseManager<Link>
{
}
