package fm.icelink;

/**
 * The state of an ICE agent, from inactive through the checks to completed or failed.
 */
public enum ICEAgentState
{
	Inactive,
	Running,
	Completing,
	Completed,
	Failed
}
