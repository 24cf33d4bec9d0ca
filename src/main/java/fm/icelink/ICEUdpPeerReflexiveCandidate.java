package fm.icelink;

/**
 * A peer-reflexive candidate (RFC 5245, section 7.1.3.2.1 and 7.2.1.3): an address learned from
 * a connectivity check instead of from signalling. A remote one is the source of a peer's check;
 * a local one is the mapped address of a check response and sends through the local candidate
 * that sent the check.
 */
class ICEUdpPeerReflexiveCandidate extends ICEUdpCandidate
{
	public ICEUdpPeerReflexiveCandidate(String ipAddress, int port, int componentId, String sdpMediaType, int mediaStreamIndex, ICEUdpCandidate baseCandidate)
	{
		super(ipAddress, port, componentId, sdpMediaType, mediaStreamIndex, baseCandidate);
		// A local candidate keys its foundation on its base's address; a remote one has no base
		// and keys it on its own.
		setFoundation(createFoundation(SDPCandidateType.getPeerReflexive(), (baseCandidate == null) ? ipAddress : baseCandidate.getIPAddress(), null));
	}

	@Override
	String getSdpCandidateType()
	{
		return SDPCandidateType.getPeerReflexive();
	}

	@Override
	int getTypePreference()
	{
		// 110 ranks below host 126 and above server-reflexive 100.
		return 110;
	}
}
