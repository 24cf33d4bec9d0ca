package fm.icelink;

/**
 * The RTCP port and address "a=rtcp:port [IN IP4|IP6 address]" (RFC 3605 section 2.1), for
 * when RTCP does not use the RTP port plus one.
 */
public class SDPRtcpAttribute extends SDPAttribute
{
	private int _port;
	private String _connectionAddress;

	/**
	 * @param connectionAddress Null to give the port alone.
	 */
	public SDPRtcpAttribute(int port, String connectionAddress)
	{
		super("rtcp");
		// Uses update, so a later candidate can replace both values in place.
		update(port, connectionAddress);
	}

	/**
	 * Replaces port and address, as when the offer learns the real RTCP candidate.
	 */
	public void update(int port, String connectionAddress)
	{
		_port = port;
		_connectionAddress = connectionAddress;
	}

	public String getValue()
	{
		if (_connectionAddress == null)
		{
			return Integer.toString(_port);
		}
		// The address type is not stored; it is derived from the address each time.
		return _port + " IN " + SDPConnectionData.getAddressType(_connectionAddress) + " " + _connectionAddress;
	}

	static SDPRtcpAttribute parseValue(String value)
	{
		String[] parts = value.trim().split(" +");
		// "9" gives port 9 and no address. Of a longer value only the fourth field, the address,
		// is read.
		return new SDPRtcpAttribute(Integer.parseInt(parts[0]), (parts.length > 3) ? parts[3] : null);
	}
}
