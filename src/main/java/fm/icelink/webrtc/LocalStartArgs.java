package fm.icelink.webrtc;

import fm.Dynamic;
import fm.SingleAction;

/**
 * What LocalMediaStream.start takes: the callbacks to raise when the local devices open or fail
 * to.
 */
public class LocalStartArgs extends Dynamic
{
	/**
	 * Either callback may be left null; start then raises nothing for that outcome.
	 */
	private SingleAction<LocalStartSuccessArgs> _onSuccess;
	private SingleAction<LocalStartFailureArgs> _onFailure;

	public SingleAction<LocalStartSuccessArgs> getOnSuccess()
	{
		return _onSuccess;
	}

	public void setOnSuccess(SingleAction<LocalStartSuccessArgs> value)
	{
		_onSuccess = value;
	}

	public SingleAction<LocalStartFailureArgs> getOnFailure()
	{
		return _onFailure;
	}

	public void setOnFailure(SingleAction<LocalStartFailureArgs> value)
	{
		_onFailure = value;
	}

	/**
	 * Start args carry no values of their own, so nothing is read from the JSON.
	 */
	public static LocalStartArgs fromJson(String json)
	{
		// The callbacks must be set on the returned args, since JSON cannot carry them.
		return new LocalStartArgs();
	}
}
