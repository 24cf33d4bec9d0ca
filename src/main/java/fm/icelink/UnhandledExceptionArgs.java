package fm.icelink;

/**
 * An exception a handler threw. A handler of this event sets handled to keep it from being
 * rethrown.
 */
public class UnhandledExceptionArgs
{
	private Exception _exception;
	/**
	 * Starts false, as Java defaults booleans, so the exception is rethrown unless some handler
	 * sets this.
	 */
	private boolean _handled;

	public Exception getException()
	{
		return _exception;
	}

	public void setException(Exception value)
	{
		_exception = value;
	}

	public boolean getHandled()
	{
		return _handled;
	}

	public void setHandled(boolean value)
	{
		_handled = value;
	}
}
