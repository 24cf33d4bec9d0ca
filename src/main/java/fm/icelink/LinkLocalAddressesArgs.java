package fm.icelink;

import fm.Dynamic;

/**
 * The local addresses a link is about to gather candidates on. The addresses a handler
 * leaves in localAddresses are the ones used.
 */
public class LinkLocalAddressesArgs extends Dynamic
{
	private Link _link;
	private Conference _conference;
	private String[] _localAddresses;

	/**
	 * The array is held, not copied. A handler may edit its entries in place or replace it with
	 * setLocalAddresses.
	 */
	public LinkLocalAddressesArgs(String[] localAddresses)
	{
		_localAddresses = localAddresses;
	}

	public Link getLink()
	{
		return _link;
	}

	public void setLink(Link value)
	{
		_link = value;
	}

	public Conference getConference()
	{
		return _conference;
	}

	public void setConference(Conference value)
	{
		_conference = value;
	}

	public String[] getLocalAddresses()
	{
		return _localAddresses;
	}

	public void setLocalAddresses(String[] value)
	{
		_localAddresses = value;
	}
}
