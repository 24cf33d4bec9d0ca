package fm.icelink;

/**
 * The state of a candidate pair in a check list (RFC 5245, section 5.7.4).
 */
public enum ICECandidatePairState
{
	Frozen,
	Waiting,
	/**
	 * Set by the component when a check is sent; a Failed pair goes back to Waiting on a triggered
	 * check.
	 */
	InProgress,
	Succeeded,
	Failed
}
