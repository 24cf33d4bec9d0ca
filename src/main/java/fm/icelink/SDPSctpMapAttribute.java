package fm.icelink;

/**
 * The SCTP association "a=sctpmap:port protocol [streams]" of SCTP over DTLS: the SCTP port (the
 * format of the m= line), the application protocol on top, and the number of streams offered.
 */
public class SDPSctpMapAttribute extends SDPAttribute
{
	private int _port;
	private String _sctpProtocol;
	private int _streams;

	public SDPSctpMapAttribute(int port, String sctpProtocol, int streams)
	{
		super("sctpmap");
		_port = port;
		_sctpProtocol = sctpProtocol;
		_streams = streams;
	}

	public int getPort()
	{
		return _port;
	}

	public String getSctpProtocol()
	{
		return _sctpProtocol;
	}

	/**
	 * The number of streams, or 0 when the line leaves it out.
	 */
	public int getStreams()
	{
		return _streams;
	}

	public String getValue()
	{
		String value = _port + " " + _sctpProtocol;
		// A stream count of 0 is left out, so a parsed line without streams writes back unchanged.
		return (_streams > 0) ? value + " " + _streams : value;
	}

	static SDPSctpMapAttribute parseValue(String value)
	{
		String[] parts = value.trim().split(" +");
		// "5000 webrtc-datachannel 1024" gives port 5000 and 1024 streams. Without a third field,
		// streams is 0.
		return new SDPSctpMapAttribute(Integer.parseInt(parts[0]), parts[1], (parts.length > 2) ? Integer.parseInt(parts[2]) : 0);
	}
}
