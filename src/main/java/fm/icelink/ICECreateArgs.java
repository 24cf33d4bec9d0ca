/*
 * Holds the callbacks for creating a local offer or answer as plain mutable fields; each getter
 * returns the value its setter last stored, and a callback never set stays null.
 */
package fm.icelink;

import fm.Dynamic;
import fm.SingleAction;

/**
 * What ICEAgent.create takes: the callbacks it raises.
 */
public class ICECreateArgs extends Dynamic
{
	private SingleAction<ICECreateSuccessArgs> _onSuccess;
	private SingleAction<ICECreateFailureArgs> _onFailure;
	/**
	 * Takes the base type of both the success and failure args.
	 */
	private SingleAction<ICECreateCompleteArgs> _onComplete;

	public SingleAction<ICECreateSuccessArgs> getOnSuccess()
	{
		return _onSuccess;
	}

	public void setOnSuccess(SingleAction<ICECreateSuccessArgs> value)
	{
		_onSuccess = value;
	}

	public SingleAction<ICECreateFailureArgs> getOnFailure()
	{
		return _onFailure;
	}

	public void setOnFailure(SingleAction<ICECreateFailureArgs> value)
	{
		_onFailure = value;
	}

	public SingleAction<ICECreateCompleteArgs> getOnComplete()
	{
		return _onComplete;
	}

	public void setOnComplete(SingleAction<ICECreateCompleteArgs> value)
	{
		_onComplete = value;
	}
}
