package fm.icelink;

import fm.Dynamic;

/**
 * Raised when ICEAgent.disconnect ends; the exception is null if it went well.
 */
public class ICEDisconnectCompleteArgs extends Dynamic
{
	/**
	 * Unlike ICEDisconnectArgs, the reason here is settable, because it is filled in when the
	 * disconnect ends.
	 */
	private String _reason;
	private Exception _exception;

	public String getReason()
	{
		return _reason;
	}

	public void setReason(String value)
	{
		_reason = value;
	}

	public Exception getException()
	{
		return _exception;
	}

	public void setException(Exception value)
	{
		_exception = value;
	}
}
