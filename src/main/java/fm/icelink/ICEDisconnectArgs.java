package fm.icelink;

import fm.Dynamic;
import fm.SingleAction;

/**
 * What ICEAgent.disconnect takes: why, and the callback it raises once every stream has closed.
 */
public class ICEDisconnectArgs extends Dynamic
{
	private String _reason;
	private SingleAction<ICEDisconnectCompleteArgs> _onComplete;

	/**
	 * The reason is fixed here and has no setter. Only the completion callback can be changed
	 * later.
	 */
	public ICEDisconnectArgs(String reason)
	{
		_reason = reason;
	}

	public String getReason()
	{
		return _reason;
	}

	public SingleAction<ICEDisconnectCompleteArgs> getOnComplete()
	{
		return _onComplete;
	}

	public void setOnComplete(SingleAction<ICEDisconnectCompleteArgs> value)
	{
		_onComplete = value;
	}
}
