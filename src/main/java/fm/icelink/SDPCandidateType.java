package fm.icelink;

/**
 * The candidate types of the "typ" field of a candidate attribute (RFC 5245 section 15.1).
 */
public class SDPCandidateType
{
	/**
	 * These strings are the exact tokens written after "typ".
	 */
	public static String getHost()
	{
		return "host";
	}

	public static String getServerReflexive()
	{
		return "srflx";
	}

	public static String getPeerReflexive()
	{
		return "prflx";
	}

	public static String getRelayed()
	{
		return "relay";
	}

	/**
	 * The type of a candidate, told from its class; null for a class that is none of these.
	 */
	public static String getCandidateTypeForCandidate(ICECandidate candidate)
	{
		// Peer-reflexive is tested before server-reflexive and host last, so the answer stays
		// right should one of these classes extend another.
		if (candidate instanceof ICEUdpPeerReflexiveCandidate)
		{
			return getPeerReflexive();
		}
		if (candidate instanceof ICEUdpServerReflexiveCandidate)
		{
			return getServerReflexive();
		}
		// Relayed is matched for UDP and TCP. Only the UDP host and reflexive classes are tested,
		// so any other class gives null.
		if (candidate instanceof ICEUdpRelayedCandidate || candidate instanceof ICETcpRelayedCandidate)
		{
			return getRelayed();
		}
		if (candidate instanceof ICEUdpHostCandidate)
		{
			return getHost();
		}
		return null;
	}
}
