/*
 * Bundles the remote offer or answer for Link.accept with the callbacks it raises; fromJson
 * rebuilds only the offer part from JSON, so every callback starts out null.
 */
package fm.icelink;

import fm.Dynamic;
import fm.SingleAction;

import org.json.JSONObject;

/**
 * What Link.accept takes: the remote offer or answer and the callbacks to raise when
 * accepting succeeds, fails and completes.
 */
public class AcceptArgs extends Dynamic
{
	private OfferAnswer _offerAnswer;
	private SingleAction<AcceptSuccessArgs> _onSuccess;
	private SingleAction<AcceptFailureArgs> _onFailure;
	private SingleAction<AcceptCompleteArgs> _onComplete;

	public AcceptArgs(OfferAnswer offerAnswer)
	{
		_offerAnswer = offerAnswer;
	}

	public OfferAnswer getOfferAnswer()
	{
		return _offerAnswer;
	}

	public SingleAction<AcceptSuccessArgs> getOnSuccess()
	{
		return _onSuccess;
	}

	public void setOnSuccess(SingleAction<AcceptSuccessArgs> value)
	{
		_onSuccess = value;
	}

	public SingleAction<AcceptFailureArgs> getOnFailure()
	{
		return _onFailure;
	}

	public void setOnFailure(SingleAction<AcceptFailureArgs> value)
	{
		_onFailure = value;
	}

	public SingleAction<AcceptCompleteArgs> getOnComplete()
	{
		return _onComplete;
	}

	public void setOnComplete(SingleAction<AcceptCompleteArgs> value)
	{
		_onComplete = value;
	}

	/**
	 * Reads args written as {"offerAnswer": {...}}.
	 */
	public static AcceptArgs fromJson(String json)
	{
		// optJSONObject yields null when the key is absent or not an object, so {} hands null to
		// OfferAnswer.fromJsonObject, whose handling of null decides the result; a malformed
		// string makes the JSONObject constructor throw a JSONException.
		return new AcceptArgs(OfferAnswer.fromJsonObject(new JSONObject(json).optJSONObject("offerAnswer")));
	}
}
