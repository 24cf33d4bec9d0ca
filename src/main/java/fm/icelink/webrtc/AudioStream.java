package fm.icelink.webrtc;

import fm.LockedRandomizer;
import fm.Log;
import fm.icelink.Link;
import fm.icelink.LinkDownArgs;
import fm.icelink.LinkReceiveRTPArgs;
import fm.icelink.LinkUpArgs;
import fm.icelink.RTPPacket;
import fm.icelink.Stream;
import fm.icelink.StreamFormat;
import fm.icelink.StreamType;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An audio stream in PCMU (G.711 mu-law, static payload type 0, 8000 Hz; RFC 3551). The sound a
 * LocalMediaStream captures is encoded and sent in 20 ms packets on every link of the stream that
 * is up; what arrives on a link is decoded and played through the render provider the
 * LocalMediaStream's factory gave that link when it came up.
 */
public class AudioStream extends Stream
{
	private final StreamFormat _format;
	private final CopyOnWriteArrayList<Link> _links = new CopyOnWriteArrayList<Link>();
	private final LocalMediaStream _localStream;
	/**
	 * A random starting value for the RTP timestamp.
	 */
	private long _timestamp = LockedRandomizer.next(Integer.MAX_VALUE);

	public AudioStream(LocalMediaStream localMediaStream, boolean offerDtls)
	{
		super(StreamType.Audio, pcmu());
		// The stream has only this one format, so every packet is sent as PCMU.
		_format = getFormats()[0];
		_localStream = localMediaStream;
		setOfferDtls(offerDtls);
		addOnLinkUp(this::linkUp);
		addOnLinkDown(this::linkDown);
		addOnLinkReceiveRTP(this::receive);
		localMediaStream.addOnAudioCapture(this::send);
	}

	private static StreamFormat pcmu()
	{
		StreamFormat format = new StreamFormat("PCMU", 8000);
		format.setPayloadType(0);
		return format;
	}

	private void linkUp(LinkUpArgs e)
	{
		Link link = e.getLink();
		// A new provider is made per link, so each peer's sound has its own volume and mute.
		AudioRenderProvider provider = _localStream.getCreateAudioRenderProvider().invoke(new CreateAudioRenderProviderArgs(link));
		try
		{
			provider.start();
			// Stored only once started. A link whose provider fails to start has its audio
			// dropped, and LinkExtensions finds no provider for it.
			link.setDynamicValue(LinkExtensions.AudioRenderProviderKey, provider);
		}
		catch (Exception ex)
		{
			Log.error("Could not start audio rendering.", ex);
		}
		// The link is added even when rendering failed, so audio is still sent to it.
		_links.add(link);
	}

	private void linkDown(LinkDownArgs e)
	{
		Link link = e.getLink();
		// Removed first, so no more frames are sent on the link while its provider stops.
		_links.remove(link);
		AudioRenderProvider provider = LinkExtensions.getAudioRenderProvider(link);
		// Unset before stop, so receive finds no provider for the link from here on.
		link.unsetDynamicValue(LinkExtensions.AudioRenderProviderKey);
		if (provider != null)
		{
			provider.stop();
		}
	}

	/**
	 * Plays a received packet through the link's provider; packets of a payload type the stream
	 * does not know are dropped.
	 */
	private void receive(LinkReceiveRTPArgs e)
	{
		AudioRenderProvider provider = LinkExtensions.getAudioRenderProvider(e.getLink());
		// No provider means the link is not up or its rendering failed to start.
		if (provider != null && e.getStreamFormat() != null)
		{
			provider.render(MuLaw.decode(e.getPacket().getPayload()));
		}
	}

	/**
	 * Sends a captured frame on every link that is up. The frame's 160 samples advance the RTP
	 * timestamp by 160; each link's stream numbers the packet (sequence number -1) and gives it
	 * its SSRC.
	 */
	private void send(byte[] pcm)
	{
		byte[] payload = MuLaw.encode(pcm);
		long timestamp = _timestamp;
		// Masked to RTP's 32 bits; for example, 4294967200 + 160 wraps to 64.
		_timestamp = (timestamp + Pcm.FrameSamples) & 0xFFFFFFFFL;
		for (Link link : _links)
		{
			// The payload is shared, but each link gets its own packet object.
			RTPPacket packet = new RTPPacket(payload);
			packet.setTimestamp(timestamp);
			try
			{
				link.sendRTP(this, _format, packet);
			}
			catch (Exception ex)
			{
				// One link's failure is logged and does not stop sending on the others.
				Log.error("Could not send audio.", ex);
			}
		}
	}
}
