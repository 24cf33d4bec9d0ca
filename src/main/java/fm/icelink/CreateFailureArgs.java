package fm.icelink;

import org.json.JSONObject;

/**
 * An offer or answer that a link could not create, and why.
 */
public class CreateFailureArgs extends CreateCompleteArgs
{
	private Exception _exception;

	public Exception getException()
	{
		return _exception;
	}

	public void setException(Exception value)
	{
		_exception = value;
	}

	@Override
	public String toJson()
	{
		// Starting from the base JSON keeps any keys that CreateCompleteArgs.toJson writes.
		JSONObject json = new JSONObject(super.toJson());
		// Only the message is written. A null exception or a null message drops the key.
		json.put("exception", _exception == null ? null : _exception.getMessage());
		return json.toString();
	}
}
