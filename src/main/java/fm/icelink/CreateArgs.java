package fm.icelink;

import fm.Dynamic;
import fm.SingleAction;

/**
 * What Link.createOffer and Link.createAnswer take: the callbacks to raise when creating
 * succeeds, fails and completes.
 */
public class CreateArgs extends Dynamic
{
	private SingleAction<CreateSuccessArgs> _onSuccess;
	private SingleAction<CreateFailureArgs> _onFailure;
	private SingleAction<CreateCompleteArgs> _onComplete;

	public SingleAction<CreateSuccessArgs> getOnSuccess()
	{
		return _onSuccess;
	}

	public void setOnSuccess(SingleAction<CreateSuccessArgs> value)
	{
		_onSuccess = value;
	}

	public SingleAction<CreateFailureArgs> getOnFailure()
	{
		return _onFailure;
	}

	public void setOnFailure(SingleAction<CreateFailureArgs> value)
	{
		_onFailure = value;
	}

	public SingleAction<CreateCompleteArgs> getOnComplete()
	{
		return _onComplete;
	}

	public void setOnComplete(SingleAction<CreateCompleteArgs> value)
	{
		_onComplete = value;
	}

	/**
	 * Create args carry no values of their own, so nothing is read from the JSON.
	 */
	public static CreateArgs fromJson(String json)
	{
		// The text is never parsed, so even malformed JSON gives empty args. Callbacks cannot come
		// from JSON, so all three stay null.
		return new CreateArgs();
	}
}
