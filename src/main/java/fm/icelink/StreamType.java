package fm.icelink;

/**
 * The kind of media a stream carries; the lower-case name is its SDP media type (RFC 4566).
 */
public enum StreamType
{
	/**
	 * Stream matches SDP media types by these names, so renaming a constant changes what it sends
	 * and recognises.
	 */
	Audio,
	Video,
	Text,
	Application,
	Message
}
