package fm.icelink;

/**
 * Raised when no server granted an Allocate.
 */
public class ICEServerAllocateFailureArgs extends ICEServerAllocateCompleteArgs
{
	/**
	 * The error that ended the Allocate.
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
