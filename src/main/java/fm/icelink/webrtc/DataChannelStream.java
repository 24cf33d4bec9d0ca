package fm.icelink.webrtc;

import fm.LockedRandomizer;
import fm.SingleAction;
import fm.icelink.Link;
import fm.icelink.LinkReceiveRTPArgs;
import fm.icelink.RTPPacket;
import fm.icelink.Stream;
import fm.icelink.StreamFormat;
import fm.icelink.StreamType;

import java.nio.charset.StandardCharsets;

/**
 * A text stream over RTP (SDP media type "text") that carries the text messages of named
 * channels, each message one RTP payload in UTF-8. Every channel is one format with a dynamic
 * payload type and a 1000 Hz clock, named after the channel's label, so the peers match channels
 * by label whatever payload types they give them. Delivery is as RTP's: messages may be lost or
 * come out of order.
 */
public class DataChannelStream extends Stream
{
	/**
	 * Ticks are milliseconds: the timestamp counts the time since the stream was made.
	 */
	private static final int ClockRate = 1000;

	private final DataChannelInfo[] _channels;
	/**
	 * A random base for the timestamp, and the nanoTime from which its milliseconds are counted.
	 */
	private final long _timestampBase = LockedRandomizer.next(Integer.MAX_VALUE);
	private final long _clockStart = System.nanoTime();

	public DataChannelStream(DataChannelInfo[] channels, boolean offerDtls)
	{
		super(StreamType.Text, formats(channels));
		_channels = channels;
		setOfferDtls(offerDtls);
		addOnLinkReceiveRTP(this::receive);
	}

	private static StreamFormat[] formats(DataChannelInfo[] channels)
	{
		StreamFormat[] formats = new StreamFormat[channels.length];
		for (int i = 0; i < channels.length; i++)
		{
			// One format per channel, in list order. No payload type is set here, unlike
			// AudioStream's PCMU.
			formats[i] = new StreamFormat(channels[i].getEncodingName(), ClockRate);
		}
		return formats;
	}

	/**
	 * Sends text on the link in the format of the stream's channel with the given channel's label,
	 * the timestamp the time on the 1000 Hz clock. Returns what Link.sendRTP returns, or -1 if the
	 * stream has no such channel.
	 */
	int send(Link link, DataChannelInfo channel, String text) throws Exception
	{
		String name = channel.getEncodingName();
		for (StreamFormat format : getFormats())
		{
			// Both names come from getEncodingName, so an exact match suffices here, while receive
			// compares without regard to case.
			if (name.equals(format.getEncodingName()))
			{
				RTPPacket packet = new RTPPacket(text.getBytes(StandardCharsets.UTF_8));
				// For example, 2500 ms after the stream was made, with a base of 1000, the
				// timestamp is 3500. The mask keeps it to 32 bits.
				packet.setTimestamp((_timestampBase + (System.nanoTime() - _clockStart) / 1000000) & 0xFFFFFFFFL);
				return link.sendRTP(this, format, packet);
			}
		}
		return -1;
	}

	/**
	 * Raises OnReceive of each channel whose format the packet arrived in; packets of a payload
	 * type the stream does not know are dropped.
	 */
	private void receive(LinkReceiveRTPArgs e)
	{
		StreamFormat format = e.getStreamFormat();
		if (format == null)
		{
			return;
		}
		// Decoded once and shared by every matching channel.
		String text = new String(e.getPacket().getPayload(), StandardCharsets.UTF_8);
		for (DataChannelInfo channel : _channels)
		{
			// Channels without a handler are skipped. Two channels with the same label both get
			// the message.
			SingleAction<DataChannelReceiveArgs> onReceive = channel.getOnReceive();
			// Lower-case hex keeps distinct labels distinct even when case is ignored.
			if (onReceive != null && channel.getEncodingName().equalsIgnoreCase(format.getEncodingName()))
			{
				onReceive.invoke(new DataChannelReceiveArgs(e.getLink(), channel, text));
			}
		}
	}
}
