package fm.icelink;

/**
 * The state of a check list (RFC 5245, section 5.7.4).
 */
public enum ICECheckListState
{
	/**
	 * Before the checks start the state is null, not Running.
	 */
	Running,
	Completed,
	Failed
}
