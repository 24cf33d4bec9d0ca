package fm.icelink.webrtc;

import fm.icelink.Link;

/**
 * What a LocalMediaStream's CreateVideoRenderProvider factory is given: the link whose received
 * video the new provider will render.
 */
public class CreateVideoRenderProviderArgs
{
	/**
	 * Fixed at construction; the factory gets no context other than this link.
	 */
	private Link _link;

	public CreateVideoRenderProviderArgs(Link link)
	{
		_link = link;
	}

	public Link getLink()
	{
		return _link;
	}
}
