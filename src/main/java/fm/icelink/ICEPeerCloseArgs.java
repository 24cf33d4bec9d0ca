package fm.icelink;

/**
 * A close from the peer that ICEAgent holds until the link is up.
 */
public class ICEPeerCloseArgs
{
	/**
	 * Null until set.
	 */
	private String _reason;

	public String getReason()
	{
		return _reason;
	}

	public void setReason(String value)
	{
		_reason = value;
	}
}
