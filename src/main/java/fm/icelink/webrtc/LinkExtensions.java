package fm.icelink.webrtc;

import fm.Global;
import fm.icelink.Link;
import fm.icelink.Stream;

import java.nio.charset.StandardCharsets;

/**
 * Media controls on a link: the remote audio and video members act on the render providers an
 * AudioStream and a VideoStream gave the link when it came up, kept in the link's dynamic values;
 * the send members send on the link's DataChannelStream or ReliableDataStream.
 */
public class LinkExtensions
{
	/**
	 * AudioStream sets the audio key when a link's provider starts and clears it when the link
	 * goes down.
	 */
	static final String AudioRenderProviderKey = "fm.icelink.webrtc.audioRenderProvider";
	static final String VideoRenderProviderKey = "fm.icelink.webrtc.videoRenderProvider";

	/**
	 * The render provider playing the link's received sound, or null while the link is not up.
	 */
	static AudioRenderProvider getAudioRenderProvider(Link link)
	{
		// Also null when the link came up but its provider failed to start, since AudioStream
		// stores a provider only once it has started.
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
			// Throws where the setter answers false, since there is no volume to return.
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
		// False both when there is no provider and when mute itself returns false.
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
		// A link with no provider reads as not muted.
		return provider != null && provider.getIsMuted();
	}

	/**
	 * The render provider showing the video received on the link, or null while the link is not
	 * up.
	 */
	public static VideoRenderProvider getLocalVideoRenderProvider(Link link)
	{
		return Global.tryCast(link.getDynamicValue(VideoRenderProviderKey), VideoRenderProvider.class);
	}

	/**
	 * The width of the last frame received on the link, 0 before the first.
	 */
	public static int getRemoteVideoWidth(Link link)
	{
		VideoRenderProvider provider = getLocalVideoRenderProvider(link);
		// Also 0 while the link has no provider.
		return provider == null ? 0 : provider.getVideoWidth();
	}

	public static int getRemoteVideoHeight(Link link)
	{
		VideoRenderProvider provider = getLocalVideoRenderProvider(link);
		return provider == null ? 0 : provider.getVideoHeight();
	}

	public static boolean muteRemoteVideo(Link link)
	{
		VideoRenderProvider provider = getLocalVideoRenderProvider(link);
		return provider != null && provider.mute();
	}

	public static boolean unmuteRemoteVideo(Link link)
	{
		VideoRenderProvider provider = getLocalVideoRenderProvider(link);
		return provider != null && provider.unmute();
	}

	public static boolean remoteVideoIsMuted(Link link)
	{
		VideoRenderProvider provider = getLocalVideoRenderProvider(link);
		return provider != null && provider.getIsMuted();
	}

	/**
	 * The first of the link's streams of the given class, or null.
	 */
	private static <T extends Stream> T getStream(Link link, Class<T> type)
	{
		// When a link has more than one stream of the class, only the first is used.
		for (Stream stream : link.getStreams())
		{
			if (type.isInstance(stream))
			{
				return type.cast(stream);
			}
		}
		return null;
	}

	/**
	 * Sends text on the channel of the link's DataChannelStream with the channel's label; false if
	 * the link has no such stream or channel or the stream is not up.
	 */
	public static boolean sendData(Link link, DataChannelInfo channel, String data) throws Exception
	{
		DataChannelStream stream = getStream(link, DataChannelStream.class);
		// Any result of 0 or below counts as not sent, including the -1 for a missing channel.
		return stream != null && stream.send(link, channel, data) > 0;
	}

	/**
	 * Sends a string on the channel of the link's ReliableDataStream with the channel's label; false
	 * if the link has no such stream or channel. A failure of the link to send is logged.
	 */
	public static boolean sendReliableString(Link link, ReliableDataChannel channel, String data) throws Exception
	{
		ReliableDataStream stream = getStream(link, ReliableDataStream.class);
		// The text goes as its UTF-8 bytes, with false where sendReliableBytes passes true.
		return stream != null && stream.send(link, channel, data.getBytes(StandardCharsets.UTF_8), false);
	}

	/**
	 * Sends bytes on the channel of the link's ReliableDataStream with the channel's label; false if
	 * the link has no such stream or channel. A failure of the link to send is logged.
	 */
	public static boolean sendReliableBytes(Link link, ReliableDataChannel channel, byte[] data) throws Exception
	{
		ReliableDataStream stream = getStream(link, ReliableDataStream.class);
		return stream != null && stream.send(link, channel, data, true);
	}
}
