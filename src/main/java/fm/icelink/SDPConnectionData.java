package fm.icelink;

/**
 * The connection line "c=IN IP4|IP6 connection-address" (RFC 4566 section 5.7).
 */
public class SDPConnectionData
{
	private String _networkType = "IN";
	private String _addressType;
	private String _connectionAddress;

	public SDPConnectionData(String connectionAddress)
	{
		update(connectionAddress);
	}

	/**
	 * Replaces the address; the address type follows it.
	 */
	public void update(String connectionAddress)
	{
		_connectionAddress = connectionAddress;
		_addressType = getAddressType(connectionAddress);
	}

	/**
	 * "IP6" for an address with a colon, else "IP4".
	 */
	static String getAddressType(String address)
	{
		return (address.indexOf(':') >= 0) ? "IP6" : "IP4";
	}

	/**
	 * Reads the text after "c=".
	 */
	static SDPConnectionData parse(String value)
	{
		String[] parts = value.trim().split(" +");
		SDPConnectionData connectionData = new SDPConnectionData(parts[2]);
		// Keeps the types as written, over those the constructor derived. A later update
		// re-derives the address type.
		connectionData._networkType = parts[0];
		connectionData._addressType = parts[1];
		return connectionData;
	}

	public String toString()
	{
		return "c=" + _networkType + " " + _addressType + " " + _connectionAddress;
	}
}
