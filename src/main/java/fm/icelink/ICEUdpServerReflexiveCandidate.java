package fm.icelink;

/**
 * A server-reflexive candidate: the address a NAT maps a host candidate to, learned from a STUN
 * or TURN server (or configured as a public address). A local one sends through its host
 * candidate; it is announced, but checks run on its host (RFC 5245, section 5.7.3).
 */
class ICEUdpServerReflexiveCandidate extends ICEUdpCandidate
{
	/**
	 * Creates a local candidate when the host candidate is given, a remote one when it is null.
	 */
	public ICEUdpServerReflexiveCandidate(String ipAddress, int port, int componentId, String sdpMediaType, int mediaStreamIndex, ICEUdpHostCandidate hostCandidate, TransportAddress serverAddress)
	{
		super(ipAddress, port, componentId, sdpMediaType, mediaStreamIndex, hostCandidate);
		// A remote candidate has no host, so its related address and foundation are left unset
		// here.
		if (hostCandidate != null)
		{
			setRelatedAddress(hostCandidate.getIPAddress(), hostCandidate.getPort());
			setFoundation(createFoundation(SDPCandidateType.getServerReflexive(), hostCandidate.getIPAddress(), serverAddress));
		}
	}

	@Override
	String getSdpCandidateType()
	{
		return SDPCandidateType.getServerReflexive();
	}

	@Override
	int getTypePreference()
	{
		// 100 ranks below host 126 and peer-reflexive 110, and above relayed 0.
		return 100;
	}
}
