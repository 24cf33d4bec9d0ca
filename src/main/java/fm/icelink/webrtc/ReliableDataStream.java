package fm.icelink.webrtc;

import fm.Log;
import fm.SingleAction;
import fm.icelink.Link;
import fm.icelink.LinkReceiveSCTPArgs;
import fm.icelink.SCTPMessage;
import fm.icelink.SendSCTPArgs;
import fm.icelink.Stream;
import fm.icelink.StreamProtocol;
import fm.icelink.StreamType;

import java.nio.charset.StandardCharsets;

/**
 * An SCTP stream over DTLS (SDP media type "application") that carries strings and bytes on
 * named channels, reliably and in order. Each channel is the SCTP stream numbered by its position
 * among the stream's channels, so both peers list their channels in the same order. The SCTP
 * payload protocol identifier tells the kind of message, with the WebRTC values (RFC 8831,
 * section 8): 51 a UTF-8 string, 53 bytes, and 56 and 57 an empty string and empty bytes, sent as
 * one zero byte since SCTP carries no empty message.
 */
public class ReliableDataStream extends Stream
{
	private static final long PayloadTypeString = 51;
	private static final long PayloadTypeBinary = 53;
	private static final long PayloadTypeStringEmpty = 56;
	private static final long PayloadTypeBinaryEmpty = 57;

	/**
	 * The array index is the SCTP stream number on the wire. Reordering or inserting a channel
	 * shifts every later one, on both peers.
	 */
	private final ReliableDataChannel[] _channels;

	public ReliableDataStream(ReliableDataChannel[] channels)
	{
		super(StreamType.Application, StreamProtocol.Sctp);
		_channels = channels;
		addOnLinkReceiveSCTP(this::receive);
	}

	/**
	 * Sends a string's UTF-8 bytes or bytes on the link, on the SCTP stream of the first of the
	 * stream's channels with the given channel's label. Returns false if the stream has no such
	 * channel; a failure to send is logged.
	 */
	boolean send(Link link, ReliableDataChannel channel, byte[] payload, boolean binary) throws Exception
	{
		for (int i = 0; i < _channels.length; i++)
		{
			// Channels are matched by label rather than by instance, so when labels repeat the
			// first one wins.
			if (_channels[i].getLabel().equals(channel.getLabel()))
			{
				// An empty payload is sent as one zero byte under the empty type. The receiver
				// never passes that byte on.
				SCTPMessage message = payload.length > 0 ? new SCTPMessage(payload, binary ? PayloadTypeBinary : PayloadTypeString) : new SCTPMessage(new byte[1], binary ? PayloadTypeBinaryEmpty : PayloadTypeStringEmpty);
				SendSCTPArgs args = new SendSCTPArgs(this, i, message);
				// A send failure arrives through this callback and is only logged; send has
				// already returned true.
				args.setOnFailure(e -> Log.error("Could not send reliable data.", e.getException()));
				link.sendSCTP(args);
				return true;
			}
		}
		return false;
	}

	/**
	 * Raises OnReceive of the channel numbered by the message's SCTP stream; messages on other
	 * SCTP streams or of other payload types are dropped.
	 */
	private void receive(LinkReceiveSCTPArgs e)
	{
		int index = e.getChannelIndex();
		// A stream number past the end of the channel list finds no handler, and the message is
		// dropped.
		SingleAction<ReliableDataReceiveArgs> onReceive = index < _channels.length ? _channels[index].getOnReceive() : null;
		long payloadType = e.getMessage().getPayloadType();
		byte[] payload = e.getMessage().getPayload();
		if (onReceive == null)
		{
			return;
		}
		if (payloadType == PayloadTypeString || payloadType == PayloadTypeStringEmpty)
		{
			onReceive.invoke(new ReliableDataReceiveArgs(e.getLink(), _channels[index], payloadType == PayloadTypeString ? new String(payload, StandardCharsets.UTF_8) : "", null));
		}
		else if (payloadType == PayloadTypeBinary || payloadType == PayloadTypeBinaryEmpty)
		{
			onReceive.invoke(new ReliableDataReceiveArgs(e.getLink(), _channels[index], null, payloadType == PayloadTypeBinary ? payload : new byte[0]));
		}
	}
}
