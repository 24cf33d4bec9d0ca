package fm.icelink;

/**
 * Raised when ICEAgent.create could not build the offer or answer.
 */
public class ICECreateFailureArgs extends ICECreateCompleteArgs
{
	/**
	 * This class extends the complete args, so it fits anywhere those are expected.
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
