package fm.icelink;

/**
 * The transport a request came in over.
 */
public enum ProtocolType
{
	/**
	 * Code that relies on ordinal() depends on this order.
	 */
	Udp,
	Tcp
}
