package fm.icelink;

/**
 * Raised when ICEAgent.accept took the offer or answer.
 */
public class ICEAcceptSuccessArgs extends ICEAcceptCompleteArgs
{
	/**
	 * Success adds only the media streams to the inherited offer or answer.
	 */
	private ICEMediaStream[] _mediaStreams;

	public ICEMediaStream[] getMediaStreams()
	{
		return _mediaStreams;
	}

	public void setMediaStreams(ICEMediaStream[] value)
	{
		_mediaStreams = value;
	}
}
