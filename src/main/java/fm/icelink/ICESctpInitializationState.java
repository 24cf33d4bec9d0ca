package fm.icelink;

/**
 * The progress of a component's SCTP association setup.
 */
public enum ICESctpInitializationState
{
	/**
	 * The declaration order of these states is their ordinal order.
	 */
	New,
	Running,
	Completed,
	Failed
}
