package fm.icelink;

import fm.Dynamic;

import org.json.JSONObject;

/**
 * A link that went down: the exception and reason, and what led to it. A handler may set
 * retry to have the conference link the peer again.
 */
public class LinkDownArgs extends Dynamic
{
	private Link _link;
	private Conference _conference;
	private Exception _exception;
	private String _reason;
	private boolean _timedOut;
	private boolean _isSwitchingRoles;
	private boolean _deadStreamDetected;
	private boolean _relayFailureDetected;
	private boolean _newOfferReceived;
	/**
	 * False unless a handler sets it.
	 */
	private boolean _retry;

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

	public Exception getException()
	{
		return _exception;
	}

	public void setException(Exception value)
	{
		_exception = value;
	}

	public String getReason()
	{
		return _reason;
	}

	public void setReason(String value)
	{
		_reason = value;
	}

	public boolean getTimedOut()
	{
		return _timedOut;
	}

	public void setTimedOut(boolean value)
	{
		_timedOut = value;
	}

	/**
	 * Whether the link lost a competing offer and the peer is linked again as answerer.
	 */
	public boolean getIsSwitchingRoles()
	{
		return _isSwitchingRoles;
	}

	public void setIsSwitchingRoles(boolean value)
	{
		_isSwitchingRoles = value;
	}

	public boolean getDeadStreamDetected()
	{
		return _deadStreamDetected;
	}

	public void setDeadStreamDetected(boolean value)
	{
		_deadStreamDetected = value;
	}

	public boolean getRelayFailureDetected()
	{
		return _relayFailureDetected;
	}

	public void setRelayFailureDetected(boolean value)
	{
		_relayFailureDetected = value;
	}

	/**
	 * Whether the peer sent a new offer while the link was open.
	 */
	public boolean getNewOfferReceived()
	{
		return _newOfferReceived;
	}

	public void setNewOfferReceived(boolean value)
	{
		_newOfferReceived = value;
	}

	/**
	 * Whether the conference links the peer again once the link is dropped.
	 */
	public boolean getRetry()
	{
		return _retry;
	}

	public void setRetry(boolean value)
	{
		_retry = value;
	}

	/**
	 * Serializes the exception message, reason and flags; the link and conference are left out.
	 */
	public String toJson()
	{
		JSONObject json = new JSONObject();
		// org.json drops a key put with null, so with no exception or no reason that key is
		// missing from the output.
		json.put("exception", _exception == null ? null : _exception.getMessage());
		json.put("reason", _reason);
		// The retry flag is not written.
		json.put("timedOut", _timedOut);
		json.put("isSwitchingRoles", _isSwitchingRoles);
		json.put("deadStreamDetected", _deadStreamDetected);
		json.put("relayFailureDetected", _relayFailureDetected);
		json.put("newOfferReceived", _newOfferReceived);
		return json.toString();
	}
}
