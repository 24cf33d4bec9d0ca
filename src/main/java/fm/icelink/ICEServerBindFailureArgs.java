package fm.icelink;

/**
 * Raised when no server answered a Binding.
 */
public class ICEServerBindFailureArgs extends ICEServerBindCompleteArgs
{
	/**
	 * The error that ended the Binding.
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
