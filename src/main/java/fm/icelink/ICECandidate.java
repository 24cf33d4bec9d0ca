package fm.icelink;

import fm.EmptyAction;
import fm.Global;

import java.util.Arrays;

/**
 * An ICE candidate (RFC 5245, section 2.1): a transport address of a component of a media
 * stream. Local candidates belong to this agent and carry a reference to their component;
 * remote candidates come from the peer's SDP or from its checks and carry the peer's cname,
 * ufrag and password, which checks to them are authenticated with.
 */
abstract class ICECandidate
{
	private String _ipAddress;
	private int _port;
	private int _componentId;
	private String _sdpMediaType;
	private int _mediaStreamIndex;
	private String _foundation;
	/**
	 * -1 means no priority was given, so getPriority computes one; any value of 0 or more is
	 * returned as is.
	 */
	private long _priority = -1;
	private String _relatedAddress;
	private int _relatedPort;
	private String _cname;
	private String _username;
	private String _password;
	private boolean _disableKeepAliveThread;
	private EmptyAction _onNominatedPairFound;
	private ICEComponent _component;

	/**
	 * The media stream index becomes the SDP media index of the signalled candidate.
	 */
	protected ICECandidate(String ipAddress, int port, int componentId, String sdpMediaType, int mediaStreamIndex)
	{
		_ipAddress = ipAddress;
		_port = port;
		_componentId = componentId;
		_sdpMediaType = sdpMediaType;
		_mediaStreamIndex = mediaStreamIndex;
	}

	public String getIPAddress()
	{
		return _ipAddress;
	}

	public int getPort()
	{
		return _port;
	}

	public int getComponentId()
	{
		return _componentId;
	}

	public String getSdpMediaType()
	{
		return _sdpMediaType;
	}

	public int getMediaStreamIndex()
	{
		return _mediaStreamIndex;
	}

	/**
	 * The SDP type name: SDPCandidateType.getHost(), getServerReflexive(), getPeerReflexive() or
	 * getRelayed().
	 */
	abstract String getSdpCandidateType();

	/**
	 * The type preference of RFC 5245, section 4.1.2.2: host 126, peer-reflexive 110,
	 * server-reflexive 100, relayed 0.
	 */
	abstract int getTypePreference();

	String getProtocol()
	{
		// Only UDP candidates are made, so the protocol is fixed.
		return "udp";
	}

	/**
	 * The local preference of RFC 5245, section 4.1.2.1. Host candidates get theirs from their
	 * adapter; the others take their base's.
	 */
	int getLocalPreference()
	{
		// The largest 16-bit value; host candidates override it with their adapter's preference.
		return 65535;
	}

	/**
	 * The local candidate whose socket this candidate uses; a candidate without one is its own.
	 */
	ICECandidate getBaseCandidate()
	{
		return this;
	}

	/**
	 * The priority of RFC 5245, section 4.1.2.1, unless one was given (by the peer's SDP or the
	 * PRIORITY of its check).
	 */
	public long getPriority()
	{
		// Computed on each call, so a change to the local preference shows up in the next check's
		// priority.
		return (_priority >= 0) ? _priority : computePriority(getTypePreference(), getLocalPreference(), _componentId);
	}

	public void setPriority(long priority)
	{
		_priority = priority;
	}

	/**
	 * (2^24) * type preference + (2^8) * local preference + (256 - component id).
	 */
	static long computePriority(int typePreference, int localPreference, int componentId)
	{
		// Host, local preference 65535, component 1: 2113929216 + 16776960 + 255 = 2130706431. The
		// long casts keep a type preference of 128 or more from overflowing int.
		return ((long)typePreference << 24) + ((long)localPreference << 8) + (256 - componentId);
	}

	public String getFoundation()
	{
		return _foundation;
	}

	void setFoundation(String foundation)
	{
		_foundation = foundation;
	}

	/**
	 * A foundation (RFC 5245, section 4.1.1.3): equal for candidates of the same type, base
	 * address and server, made of digits only.
	 */
	static String createFoundation(String type, String baseIPAddress, TransportAddress serverAddress)
	{
		// Only the server's IP takes part, not its port; a null server (host candidates) adds an
		// empty last part.
		String key = type + "/" + baseIPAddress + "/" + ((serverAddress == null) ? "" : serverAddress.getIPAddress());
		// Masking the sign bit keeps the hash non-negative, so the foundation has no minus sign;
		// equal keys always give equal foundations.
		return Integer.toString(key.hashCode() & 0x7FFFFFFF);
	}

	public String getRelatedAddress()
	{
		return _relatedAddress;
	}

	public int getRelatedPort()
	{
		return _relatedPort;
	}

	void setRelatedAddress(String relatedAddress, int relatedPort)
	{
		_relatedAddress = relatedAddress;
		_relatedPort = relatedPort;
	}

	/**
	 * Candidates with the same key are redundant (RFC 5245, section 4.1.3): they have the same
	 * transport address and the same base.
	 */
	public String getRedundancyKey()
	{
		ICECandidate base = getBaseCandidate();
		// Compares addresses as text, unlike hasAddress, so two spellings of one IPv6 address give
		// two keys.
		return _ipAddress + ":" + _port + "/" + base.getIPAddress() + ":" + base.getPort();
	}

	public String getCname()
	{
		return _cname;
	}

	public void setCname(String cname)
	{
		_cname = cname;
	}

	public String getUsername()
	{
		return _username;
	}

	public void setUsername(String username)
	{
		_username = username;
	}

	public String getPassword()
	{
		return _password;
	}

	public void setPassword(String password)
	{
		_password = password;
	}

	/**
	 * True when the application sends the keep-alives of this candidate's active pair itself
	 * (ICEMediaStream.keepAlive) instead of the pair's timer.
	 */
	public boolean getDisableKeepAliveThread()
	{
		return _disableKeepAliveThread;
	}

	void setDisableKeepAliveThread(boolean disableKeepAliveThread)
	{
		_disableKeepAliveThread = disableKeepAliveThread;
	}

	/**
	 * Invoked when a pair with this local candidate has been nominated; the component sets it.
	 */
	public EmptyAction getOnNominatedPairFound()
	{
		return _onNominatedPairFound;
	}

	void setOnNominatedPairFound(EmptyAction onNominatedPairFound)
	{
		_onNominatedPairFound = onNominatedPairFound;
	}

	/**
	 * The component a local candidate was added to; null for remote candidates.
	 */
	ICEComponent getComponent()
	{
		return _component;
	}

	void setComponent(ICEComponent component)
	{
		_component = component;
	}

	/**
	 * Whether this candidate has the given transport address. IP addresses are compared by their
	 * bytes, so different spellings of one IPv6 address match.
	 */
	boolean hasAddress(String ipAddress, int port)
	{
		// The port is compared first, which rules out most candidates without parsing an address.
		if (_port != port)
		{
			return false;
		}
		// Identical spellings match without parsing.
		if (Global.equals(_ipAddress, ipAddress))
		{
			return true;
		}
		try
		{
			return Arrays.equals(LocalNetwork.getAddressBytes(_ipAddress), LocalNetwork.getAddressBytes(ipAddress));
		}
		catch (Exception ex)
		{
			// An address that cannot be parsed matches nothing instead of throwing.
			return false;
		}
	}

	public Candidate toCandidate() throws Exception
	{
		String type = getSdpCandidateType();
		Candidate candidate = new Candidate();
		candidate.setSdpMediaIndex(_mediaStreamIndex);
		candidate.setSdpCandidateAttribute(toSDPCandidateAttribute().toString());
		// Host maps to Private, relayed to Relay, server- and peer-reflexive to Public.
		candidate.setType(Global.equals(type, SDPCandidateType.getHost()) ? CandidateType.Private : (Global.equals(type, SDPCandidateType.getRelayed()) ? CandidateType.Relay : CandidateType.Public));
		return candidate;
	}

	public SDPCandidateAttribute toSDPCandidateAttribute() throws Exception
	{
		SDPCandidateAttribute attribute = new SDPCandidateAttribute(getFoundation(), _componentId, getProtocol(), getPriority(), _ipAddress, _port, getSdpCandidateType());
		// The related address is only written when set; host candidates have none.
		if (_relatedAddress != null)
		{
			attribute.setRelatedAddress(_relatedAddress);
			attribute.setRelatedPort(_relatedPort);
		}
		return attribute;
	}

	/**
	 * Creates a remote candidate of the given component from the peer's SDP.
	 */
	public static ICECandidate fromSDPCandidateAttribute(SDPCandidateAttribute attribute, ICEComponent component) throws Exception
	{
		String ipAddress = attribute.getConnectionAddress();
		int port = attribute.getPort();
		int componentId = attribute.getComponentId();
		String type = attribute.getCandidateType();
		ICECandidate candidate;
		if (Global.equals(type, SDPCandidateType.getServerReflexive()))
		{
			// A remote candidate has no local socket or server, so both are null.
			candidate = new ICEUdpServerReflexiveCandidate(ipAddress, port, componentId, component.getSdpMediaType(), component.getMediaStreamIndex(), null, null);
		}
		else if (Global.equals(type, SDPCandidateType.getPeerReflexive()))
		{
			candidate = new ICEUdpPeerReflexiveCandidate(ipAddress, port, componentId, component.getSdpMediaType(), component.getMediaStreamIndex(), null);
		}
		else if (Global.equals(type, SDPCandidateType.getRelayed()))
		{
			candidate = new ICEUdpRelayedCandidate(ipAddress, port, componentId, component.getSdpMediaType(), component.getMediaStreamIndex());
		}
		else
		{
			// Any other type, an unknown one included, is taken as a host candidate.
			candidate = new ICEUdpHostCandidate(ipAddress, port, componentId, component.getSdpMediaType(), component.getMediaStreamIndex());
		}
		candidate.setFoundation(attribute.getFoundation());
		// The peer's priority is kept as given, so it is never recomputed with local preferences.
		candidate.setPriority(attribute.getPriority());
		candidate.setRelatedAddress(attribute.getRelatedAddress(), attribute.getRelatedPort());
		return candidate;
	}

	@Override
	public String toString()
	{
		return new TransportAddress(_ipAddress, _port).toString() + " " + getSdpCandidateType();
	}
}
