package fm.icelink;

import fm.Dynamic;
import fm.SingleAction;

/**
 * A TURN Allocate to get a host candidate's relayed and server-reflexive addresses, tried on each
 * server in turn with the credentials at the same position.
 */
public class ICEServerAllocateArgs extends Dynamic
{
	private ICEUdpHostCandidate _hostCandidate;
	private TransportAddress[] _serverAddresses;
	/**
	 * These three arrays are read at the same index as the server addresses. They may be null or
	 * shorter than it.
	 */
	private String[] _usernames;
	private String[] _realms;
	private String[] _passwords;
	/**
	 * Starts at 0, the first server.
	 */
	private int _index;
	private SingleAction<ICEServerAllocateSuccessArgs> _onSuccess;
	private SingleAction<ICEServerAllocateFailureArgs> _onFailure;
	private SingleAction<ICEServerAllocateCompleteArgs> _onComplete;

	public ICEServerAllocateArgs(ICEUdpHostCandidate hostCandidate, TransportAddress[] serverAddresses, String[] usernames, String[] realms, String[] passwords)
	{
		_hostCandidate = hostCandidate;
		_serverAddresses = serverAddresses;
		_usernames = usernames;
		_realms = realms;
		_passwords = passwords;
	}

	public ICEUdpHostCandidate getHostCandidate()
	{
		return _hostCandidate;
	}

	public TransportAddress[] getServerAddresses()
	{
		return _serverAddresses;
	}

	public String[] getUsernames()
	{
		return _usernames;
	}

	public String[] getRealms()
	{
		return _realms;
	}

	public String[] getPasswords()
	{
		return _passwords;
	}

	/**
	 * The position of the server tried now.
	 */
	public int getIndex()
	{
		return _index;
	}

	/**
	 * This moves to another server. It must stay below the length of the server addresses, or
	 * getServerAddress throws.
	 */
	public void setIndex(int value)
	{
		_index = value;
	}

	public SingleAction<ICEServerAllocateSuccessArgs> getOnSuccess()
	{
		return _onSuccess;
	}

	public void setOnSuccess(SingleAction<ICEServerAllocateSuccessArgs> value)
	{
		_onSuccess = value;
	}

	public SingleAction<ICEServerAllocateFailureArgs> getOnFailure()
	{
		return _onFailure;
	}

	public void setOnFailure(SingleAction<ICEServerAllocateFailureArgs> value)
	{
		_onFailure = value;
	}

	public SingleAction<ICEServerAllocateCompleteArgs> getOnComplete()
	{
		return _onComplete;
	}

	public void setOnComplete(SingleAction<ICEServerAllocateCompleteArgs> value)
	{
		_onComplete = value;
	}

	/**
	 * The server tried now: the one at the index.
	 */
	public TransportAddress getServerAddress()
	{
		// Throws ArrayIndexOutOfBoundsException once the index passes the last server.
		return _serverAddresses[_index];
	}

	/**
	 * The credentials for the server tried now; null where none were given.
	 */
	public String getUsername()
	{
		return getItem(_usernames);
	}

	public String getRealm()
	{
		return getItem(_realms);
	}

	public String getPassword()
	{
		return getItem(_passwords);
	}

	private String getItem(String[] values)
	{
		// For example, with three servers and two usernames, the third server gets a null
		// username.
		return (values != null && _index < values.length) ? values[_index] : null;
	}
}
