package fm.icelink;

/**
 * The kind of address a candidate offers: a private (host) address, a public address a STUN
 * server or the peer saw (server or peer reflexive), or an address relayed by a TURN server.
 */
public enum CandidateType
{
	Private,
	/**
	 * Server reflexive and peer reflexive addresses share this one type.
	 */
	Public,
	Relay
}
