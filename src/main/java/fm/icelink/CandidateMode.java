package fm.icelink;

/**
 * When a link hands out its local candidates. Early gathers them while the offer or answer is
 * created, up to the early candidates timeout, and writes them into its SDP. Late returns the
 * offer or answer at once and raises each candidate as it is gathered afterwards.
 */
public enum CandidateMode
{
	Early,
	/**
	 * With Late, each candidate raised afterwards has to reach the peer on its own.
	 */
	Late
}
