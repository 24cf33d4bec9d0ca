package fm.icelink.webrtc;

import fm.Global;
import fm.icelink.Link;

/**
 * Media controls on a link: the remote audio members act on the render provider an AudioStream
 * gave the link when it came up, kept in the link's dynamic values.
 */
public class LinkExtensions
{
	static final String AudioRenderProviderKey = "fm.icelink.webrtc.audioRenderProvider";

	/**
	 * The render provider playing the link's received sound, or null while the link is not up.
	 */
	static AudioRenderProvider getAudioRenderProvider(Link link)
	{
		return Global.tryCast(link.getDynamicValue(AudioRenderProviderKey), AudioRenderProvider.class);
	}

	/**
	 * The gain applied to the sound received on the link; throws while the link has no render
	 * provider.
	 */
	public static float getRemoteAudioVolume(Link link) throws Exception
	{
		AudioRenderProvider provider = getAudioRenderProvider(link);
		if (provider == null)
		{
			throw new Exception("The link has no audio render provider.");
		}
		return provider.getVolume();
	}

	/**
	 * Sets the gain applied to the sound received on the link; false while it has no render provider.
	 */
	public static boolean setRemoteAudioVolume(Link link, float volume)
	{
		AudioRenderProvider provider = getAudioRenderProvider(link);
		if (provider == null)
		{
			return false;
		}
		provider.setVolume(volume);
		return true;
	}

	public static boolean muteRemoteAudio(Link link)
	{
		AudioRenderProvider provider = getAudioRenderProvider(link);
		return provider != null && provider.mute();
	}

	public static boolean unmuteRemoteAudio(Link link)
	{
		AudioRenderProvider provider = getAudioRenderProvider(link);
		return provider != null && provider.unmute();
	}

	public static boolean remoteAudioIsMuted(Link link)
	{
		AudioRenderProvider provider = getAudioRenderProvider(link);
		return provider != null && provider.getIsMuted();
	}
}
