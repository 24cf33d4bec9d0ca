package fm.icelink;

/**
 * The SCTP port "a=sctp-port" of SCTP over DTLS (the sctp-sdp drafts that followed sctpmap).
 */
public class SDPSctpPortAttribute extends SDPAttribute
{
	private int _port;

	public SDPSctpPortAttribute(int port)
	{
		super("sctp-port");
		_port = port;
	}

	public int getPort()
	{
		return _port;
	}

	public String getValue()
	{
		// Gives only the port number, with no protocol or stream count.
		return Integer.toString(_port);
	}
}
