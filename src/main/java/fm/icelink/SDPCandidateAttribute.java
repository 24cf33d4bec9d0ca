package fm.icelink;

/**
 * An ICE candidate "a=candidate:foundation component-id transport priority connection-address
 * port typ type [raddr address] [rport port] *(name value)" (RFC 5245 section 15.1). Extension
 * pairs after the related address are kept as text and written back unchanged.
 */
public class SDPCandidateAttribute extends SDPAttribute
{
	private String _foundation;
	private int _componentId;
	private String _protocol;
	private long _priority;
	private String _connectionAddress;
	private int _port;
	private String _candidateType;
	private String _relatedAddress;
	private int _relatedPort;
	/**
	 * Starts empty so nothing is appended without extensions. Each kept pair begins with a space.
	 */
	private String _extensions = "";

	public SDPCandidateAttribute(String foundation, int componentId, String protocol, long priority, String connectionAddress, int port, String candidateType)
	{
		super("candidate");
		_foundation = foundation;
		_componentId = componentId;
		_protocol = protocol;
		_priority = priority;
		_connectionAddress = connectionAddress;
		_port = port;
		_candidateType = candidateType;
	}

	public String getFoundation()
	{
		return _foundation;
	}

	/**
	 * 1 for RTP, 2 for RTCP.
	 */
	public int getComponentId()
	{
		return _componentId;
	}

	/**
	 * The transport, such as "udp".
	 */
	public String getProtocol()
	{
		return _protocol;
	}

	public long getPriority()
	{
		return _priority;
	}

	public String getConnectionAddress()
	{
		return _connectionAddress;
	}

	public int getPort()
	{
		return _port;
	}

	/**
	 * One of the SDPCandidateType values.
	 */
	public String getCandidateType()
	{
		return _candidateType;
	}

	/**
	 * The base address of a reflexive or relayed candidate; null when there is none.
	 */
	public String getRelatedAddress()
	{
		return _relatedAddress;
	}

	public void setRelatedAddress(String relatedAddress)
	{
		_relatedAddress = relatedAddress;
	}

	public int getRelatedPort()
	{
		return _relatedPort;
	}

	public void setRelatedPort(int relatedPort)
	{
		_relatedPort = relatedPort;
	}

	public String getValue()
	{
		String value = _foundation + " " + _componentId + " " + _protocol + " " + _priority + " " + _connectionAddress + " " + _port + " typ " + _candidateType;
		// rport is written only together with raddr. A related port set alone is not written.
		if (_relatedAddress != null)
		{
			value += " raddr " + _relatedAddress + " rport " + _relatedPort;
		}
		// Output order is fixed: raddr and rport first, then the extensions, whatever the input
		// order.
		return value + _extensions;
	}

	static SDPCandidateAttribute parseValue(String value)
	{
		// Splits on runs of spaces only; tabs are not separators.
		String[] parts = value.trim().split(" +");
		// parts[6] is the literal "typ".
		SDPCandidateAttribute attribute = new SDPCandidateAttribute(parts[0], Integer.parseInt(parts[1]), parts[2], Long.parseLong(parts[3]), parts[4], Integer.parseInt(parts[5]), parts[7]);
		for (int i = 8; i + 1 < parts.length; i += 2)
		{
			if (parts[i].equals("raddr"))
			{
				attribute._relatedAddress = parts[i + 1];
			}
			else if (parts[i].equals("rport"))
			{
				attribute._relatedPort = Integer.parseInt(parts[i + 1]);
			}
			else
			{
				attribute._extensions += " " + parts[i] + " " + parts[i + 1];
			}
		}
		return attribute;
	}
}
