package fm.icelink;

import fm.Dynamic;

/**
 * Raised by ICEAgent with the local addresses it will gather candidates on; a handler may replace
 * them.
 */
public class ICEAgentLocalAddressesArgs extends Dynamic
{
	/**
	 * Candidates are gathered on whatever array a handler leaves here.
	 */
	private ICELocalAddress[] _localAddresses;

	public ICELocalAddress[] getLocalAddresses()
	{
		return _localAddresses;
	}

	public void setLocalAddresses(ICELocalAddress[] value)
	{
		_localAddresses = value;
	}
}
