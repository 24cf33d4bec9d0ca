package fm.icelink;

import java.util.concurrent.ThreadLocalRandom;

/**
 * The origin line "o=username sess-id sess-version IN IP4|IP6 unicast-address" (RFC 4566
 * section 5.2).
 */
public class SDPOrigin
{
	private String _username = "-";
	private String _sessionId;
	private String _sessionVersion = "1";
	private String _networkType = "IN";
	private String _addressType;
	private String _unicastAddress;

	/**
	 * An origin with no username ("-"), a random session id and version 1.
	 */
	public SDPOrigin(String unicastAddress)
	{
		// nextLong(Long.MAX_VALUE) is never negative, so the id has no minus sign.
		_sessionId = Long.toString(ThreadLocalRandom.current().nextLong(Long.MAX_VALUE));
		_unicastAddress = unicastAddress;
		_addressType = SDPConnectionData.getAddressType(unicastAddress);
	}

	/**
	 * Reads the text after "o=".
	 */
	static SDPOrigin parse(String value)
	{
		// Needs six space-separated fields; with fewer, parts[5] throws.
		String[] parts = value.trim().split(" +");
		// The random id and the address type set here are overwritten from the text below.
		SDPOrigin origin = new SDPOrigin(parts[5]);
		origin._username = parts[0];
		origin._sessionId = parts[1];
		origin._sessionVersion = parts[2];
		origin._networkType = parts[3];
		origin._addressType = parts[4];
		return origin;
	}

	public String toString()
	{
		return "o=" + _username + " " + _sessionId + " " + _sessionVersion + " " + _networkType + " " + _addressType + " " + _unicastAddress;
	}
}
