package fm.icelink;

import fm.Dynamic;

/**
 * Raised when every media stream of an agent is connected.
 */
public class ICEAgentUpArgs extends Dynamic
{
	private boolean _initiator;
	/**
	 * Every stream of the agent, not only the one whose pair came up last.
	 */
	private ICEMediaStream[] _mediaStreams;

	/**
	 * Whether this side made the offer.
	 */
	public boolean getInitiator()
	{
		return _initiator;
	}

	public void setInitiator(boolean value)
	{
		_initiator = value;
	}

	public ICEMediaStream[] getMediaStreams()
	{
		return _mediaStreams;
	}

	public void setMediaStreams(ICEMediaStream[] value)
	{
		_mediaStreams = value;
	}
}
