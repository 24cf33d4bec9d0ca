package fm.icelink.webrtc;

import fm.Dynamic;

import org.json.JSONObject;

/**
 * A LocalMediaStream whose devices could not be opened, with the reason.
 */
public class LocalStartFailureArgs extends Dynamic
{
	private Exception _exception;

	public LocalStartFailureArgs(Exception exception)
	{
		_exception = exception;
	}

	public Exception getException()
	{
		return _exception;
	}

	/**
	 * Serializes the values that JSON can carry; there is only the reason.
	 */
	public String toJson()
	{
		JSONObject json = new JSONObject();
		// With no exception or no message, org.json's put with a null value leaves the "exception"
		// member out.
		json.put("exception", _exception == null ? null : _exception.getMessage());
		return json.toString();
	}
}
