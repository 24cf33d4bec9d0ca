package fm.icelink;

/**
 * A relayed candidate reached over TCP. Only UDP candidates take part in checks; this type lets
 * callers tell a TCP relay apart.
 */
class ICETcpRelayedCandidate extends ICECandidate
{
	public ICETcpRelayedCandidate(String ipAddress, int port, int componentId, String sdpMediaType, int mediaStreamIndex)
	{
		super(ipAddress, port, componentId, sdpMediaType, mediaStreamIndex);
	}

	@Override
	String getSdpCandidateType()
	{
		return SDPCandidateType.getRelayed();
	}

	@Override
	int getTypePreference()
	{
		// 0 ranks a TCP relay with UDP relays, below every other candidate type.
		return 0;
	}

	@Override
	String getProtocol()
	{
		return "tcp";
	}
}
