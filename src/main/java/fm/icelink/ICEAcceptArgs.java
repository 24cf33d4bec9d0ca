/*
 * Bundles the remote offer or answer, fixed at construction, with success, failure and completion
 * callbacks that stay null until set.
 */
package fm.icelink;

import fm.Dynamic;
import fm.SingleAction;

/**
 * What ICEAgent.accept takes: the remote offer or answer, and the callbacks it raises.
 */
public class ICEAcceptArgs extends Dynamic
{
	/**
	 * Only the constructor sets this; it has no setter, unlike the callbacks.
	 */
	private OfferAnswer _offerAnswer;
	private SingleAction<ICEAcceptSuccessArgs> _onSuccess;
	private SingleAction<ICEAcceptFailureArgs> _onFailure;
	/**
	 * ICEAcceptCompleteArgs is the base of both the success and failure args, so it carries only
	 * their shared offer or answer.
	 */
	private SingleAction<ICEAcceptCompleteArgs> _onComplete;

	public ICEAcceptArgs(OfferAnswer offerAnswer)
	{
		_offerAnswer = offerAnswer;
	}

	public OfferAnswer getOfferAnswer()
	{
		return _offerAnswer;
	}

	public SingleAction<ICEAcceptSuccessArgs> getOnSuccess()
	{
		return _onSuccess;
	}

	public void setOnSuccess(SingleAction<ICEAcceptSuccessArgs> value)
	{
		_onSuccess = value;
	}

	public SingleAction<ICEAcceptFailureArgs> getOnFailure()
	{
		return _onFailure;
	}

	public void setOnFailure(SingleAction<ICEAcceptFailureArgs> value)
	{
		_onFailure = value;
	}

	public SingleAction<ICEAcceptCompleteArgs> getOnComplete()
	{
		return _onComplete;
	}

	public void setOnComplete(SingleAction<ICEAcceptCompleteArgs> value)
	{
		_onComplete = value;
	}
}
