package fm.icelink;

/**
 * Raised when a STUN request timed out, could not be sent or got an error response.
 */
public class ICESendRequestFailureArgs extends ICESendRequestCompleteArgs
{
	/**
	 * The cause of the failure.
	 */
	private Exception _exception;
	/**
	 * False by default.
	 */
	private boolean _stopped;

	public Exception getException()
	{
		return _exception;
	}

	public void setException(Exception value)
	{
		_exception = value;
	}

	/**
	 * Whether the request failed because the broker stopped.
	 */
	public boolean getStopped()
	{
		return _stopped;
	}

	public void setStopped(boolean value)
	{
		_stopped = value;
	}
}
