package fm.icelink.webrtc;

import fm.icelink.Link;

/**
 * What a LocalMediaStream's CreateAudioRenderProvider factory is given: the link whose received
 * sound the new provider will play.
 */
public class CreateAudioRenderProviderArgs
{
	/**
	 * AudioStream calls the factory from its link-up handler, so this link has just come up.
	 */
	private Link _link;

	public CreateAudioRenderProviderArgs(Link link)
	{
		_link = link;
	}

	public Link getLink()
	{
		return _link;
	}
}
