package fm.icelink;

import fm.Dynamic;
import fm.SingleAction;

/**
 * A STUN Binding to learn a host candidate's server-reflexive address, tried on each server in
 * turn.
 */
public class ICEServerBindArgs extends Dynamic
{
	private ICEUdpHostCandidate _hostCandidate;
	private TransportAddress[] _serverAddresses;
	/**
	 * Must stay below the array length. getServerAddress indexes the array directly, so an empty
	 * array, or an index at its length, throws ArrayIndexOutOfBoundsException.
	 */
	private int _index;
	private SingleAction<ICEServerBindSuccessArgs> _onSuccess;
	private SingleAction<ICEServerBindFailureArgs> _onFailure;
	private SingleAction<ICEServerBindCompleteArgs> _onComplete;

	public ICEServerBindArgs(ICEUdpHostCandidate hostCandidate, TransportAddress[] serverAddresses)
	{
		_hostCandidate = hostCandidate;
		// The array is kept, not copied, so the caller's later changes show through here.
		_serverAddresses = serverAddresses;
	}

	public ICEUdpHostCandidate getHostCandidate()
	{
		return _hostCandidate;
	}

	public TransportAddress[] getServerAddresses()
	{
		return _serverAddresses;
	}

	/**
	 * The position of the server tried now.
	 */
	public int getIndex()
	{
		return _index;
	}

	public void setIndex(int value)
	{
		_index = value;
	}

	public SingleAction<ICEServerBindSuccessArgs> getOnSuccess()
	{
		return _onSuccess;
	}

	public void setOnSuccess(SingleAction<ICEServerBindSuccessArgs> value)
	{
		_onSuccess = value;
	}

	public SingleAction<ICEServerBindFailureArgs> getOnFailure()
	{
		return _onFailure;
	}

	public void setOnFailure(SingleAction<ICEServerBindFailureArgs> value)
	{
		_onFailure = value;
	}

	public SingleAction<ICEServerBindCompleteArgs> getOnComplete()
	{
		return _onComplete;
	}

	public void setOnComplete(SingleAction<ICEServerBindCompleteArgs> value)
	{
		_onComplete = value;
	}

	/**
	 * The server tried now: the one at the index.
	 */
	public TransportAddress getServerAddress()
	{
		return _serverAddresses[_index];
	}
}
