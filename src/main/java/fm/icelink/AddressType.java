package fm.icelink;

/**
 * The family of an IP address.
 */
public enum AddressType
{
	IPv4,
	IPv6,
	/**
	 * For addresses that are neither IPv4 nor IPv6.
	 */
	Unknown
}
