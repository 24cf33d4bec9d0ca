package fm.icelink;

/**
 * The role of an ICE agent (RFC 5245, section 2.2): the controlling agent nominates the pairs.
 */
public enum ICEAgentRole
{
	/**
	 * Sends USE-CANDIDATE on every check and ICE-CONTROLLING with the tie-breaker.
	 */
	Controlling,
	Controlled
}
