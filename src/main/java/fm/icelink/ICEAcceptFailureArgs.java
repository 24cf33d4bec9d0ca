package fm.icelink;

/**
 * Raised when ICEAgent.accept could not take the offer or answer.
 */
public class ICEAcceptFailureArgs extends ICEAcceptCompleteArgs
{
	/**
	 * Failure adds only the exception to the inherited offer or answer.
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
