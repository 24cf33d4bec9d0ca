package fm.icelink;

import fm.Dynamic;

/**
 * Raised by ICEAgent when the link goes down, and why.
 */
public class ICEAgentDownArgs extends Dynamic
{
	private String _reason;
	/**
	 * Kept apart from the reason text, so a handler can tell a stream that went quiet or a lost
	 * relay from other causes without parsing it.
	 */
	private boolean _deadStreamDetected;
	private boolean _relayFailureDetected;

	public String getReason()
	{
		return _reason;
	}

	public void setReason(String value)
	{
		_reason = value;
	}

	/**
	 * Whether a stream stopped receiving for longer than the dead stream timeout.
	 */
	public boolean getDeadStreamDetected()
	{
		return _deadStreamDetected;
	}

	public void setDeadStreamDetected(boolean value)
	{
		_deadStreamDetected = value;
	}

	/**
	 * Whether the TURN relay of the active pair stopped working.
	 */
	public boolean getRelayFailureDetected()
	{
		return _relayFailureDetected;
	}

	public void setRelayFailureDetected(boolean value)
	{
		_relayFailureDetected = value;
	}
}
