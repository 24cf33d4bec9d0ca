package fm.icelink;

/**
 * Raised when a STUN response could not be sent.
 */
public class ICESendResponseFailureArgs extends ICESendResponseCompleteArgs
{
	/**
	 * The cause of the failed send.
	 */
	private Exception _exception;

	public Exception getException()
	{
		return _exception;
	}

	public void setException(Exception value)
	{
		_exception = value;
	}
}
