package fm.icelink;

import fm.SingleAction;

/**
 * One server address that Link.initializeInternal hands to fm.Dns.resolve: its host and
 * port, its slot in the resolved array and the callback to raise when the last one resolves.
 */
public class LinkInitializeState
{
	private String _host;
	private int _port;
	/**
	 * Each address fills its own slot, so results that arrive out of order still line up with
	 * their addresses.
	 */
	private int _index;
	private SingleAction<Link> _complete;

	public String getHost()
	{
		return _host;
	}

	public void setHost(String value)
	{
		_host = value;
	}

	public int getPort()
	{
		return _port;
	}

	public void setPort(int value)
	{
		_port = value;
	}

	public int getIndex()
	{
		return _index;
	}

	public void setIndex(int value)
	{
		_index = value;
	}

	public SingleAction<Link> getComplete()
	{
		return _complete;
	}

	public void setComplete(SingleAction<Link> value)
	{
		_complete = value;
	}
}
