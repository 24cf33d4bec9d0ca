package fm.icelink;

import fm.AsyncException;
import fm.Delegate;
import fm.IntegerExtensions;
import fm.IntegerHolder;
import fm.SingleAction;
import fm.StringExtensions;

/**
 * A media stream a link offers: one SDP media description. An RTP stream lists its formats; an
 * SCTP stream (RFC 8841) has none and always runs over DTLS. The link events raised here are those
 * of every link the stream is part of.
 */
public class Stream
{
	/**
	 * These three values go unchanged into every agent stream that toICEMediaStream builds, RTP
	 * streams included: the SCTP channel count, the sctpmap port and the largest message in bytes.
	 */
	private static final int _sctpChannelCount = 65535;
	private static final int _sctpPort = 5000;
	private static final long _sctpMaxMessageSize = 65536L;

	private StreamType _type;
	private StreamFormat[] _formats;
	/**
	 * This is Rtp unless the protocol constructor or setProtocol changes it.
	 */
	private StreamProtocol _protocol = StreamProtocol.Rtp;
	private Direction _direction = Direction.SendReceive;
	private boolean _multiplexRtpRtcp = true;
	private boolean _offerDtls;
	/**
	 * It starts as an empty array rather than null.
	 */
	private EncryptionMode[] _encryptionModes = new EncryptionMode[0];
	private String _sctpProtocol = "icelink";
	private int _maxQueuedPackets = -1;
	private boolean _disableKeepAliveThread;

	private SingleAction<LinkInitArgs> _onLinkInit;
	private SingleAction<LinkUpArgs> _onLinkUp;
	private SingleAction<LinkDownArgs> _onLinkDown;
	private SingleAction<LinkReceiveRTPArgs> _onLinkReceiveRTP;
	private SingleAction<LinkReceiveRTCPArgs> _onLinkReceiveRTCP;
	private SingleAction<LinkReceiveSCTPArgs> _onLinkReceiveSCTP;
	private SingleAction<LinkSendRTCPArgs> _onLinkSendRTCP;

	/**
	 * An RTP stream with the given formats, in order of preference.
	 */
	public Stream(StreamType type, StreamFormat... formats)
	{
		_type = type;
		// A varargs array passed in by the caller is kept, not copied. Changing that array later
		// changes this stream's formats.
		_formats = formats;
	}

	/**
	 * A stream with no formats over the given protocol, for SCTP.
	 */
	public Stream(StreamType type, StreamProtocol protocol)
	{
		// This calls the formats constructor with no formats, so _formats is an empty array, not
		// null. toICEMediaStream relies on that to iterate.
		this(type);
		_protocol = protocol;
	}

	public StreamType getType()
	{
		return _type;
	}

	public StreamFormat[] getFormats()
	{
		// This returns the held array itself, so changes made by a caller change the stream.
		return _formats;
	}

	public void setFormats(StreamFormat[] value)
	{
		_formats = value;
	}

	public StreamProtocol getProtocol()
	{
		return _protocol;
	}

	public void setProtocol(StreamProtocol value)
	{
		_protocol = value;
	}

	/**
	 * Which way media flows (SendReceive by default).
	 */
	public Direction getDirection()
	{
		return _direction;
	}

	public void setDirection(Direction value)
	{
		_direction = value;
	}

	/**
	 * Whether RTP and RTCP share one port (RFC 5761), if the peer agrees (true by default).
	 */
	public boolean getMultiplexRtpRtcp()
	{
		return _multiplexRtpRtcp;
	}

	public void setMultiplexRtpRtcp(boolean value)
	{
		_multiplexRtpRtcp = value;
	}

	/**
	 * Whether DTLS-SRTP (RFC 5764) is offered; used if the peer offers it too. SCTP streams always
	 * use DTLS.
	 */
	public boolean getOfferDtls()
	{
		return _offerDtls;
	}

	public void setOfferDtls(boolean value)
	{
		_offerDtls = value;
	}

	/**
	 * The SRTP suites offered through SDP security descriptions (RFC 4568); none means Default.
	 */
	public EncryptionMode[] getEncryptionModes()
	{
		return _encryptionModes;
	}

	public void setEncryptionModes(EncryptionMode[] value)
	{
		_encryptionModes = value;
	}

	/**
	 * The protocol name of an SCTP stream in the SDP sctpmap attribute; both peers must use the same.
	 */
	public String getSctpProtocol()
	{
		return _sctpProtocol;
	}

	public void setSctpProtocol(String value)
	{
		_sctpProtocol = value;
	}

	/**
	 * How many received packets a socket of this stream queues at most; -1 keeps the socket's own limit.
	 */
	public int getMaxQueuedPackets()
	{
		return _maxQueuedPackets;
	}

	public void setMaxQueuedPackets(int value)
	{
		_maxQueuedPackets = value;
	}

	/**
	 * Whether the stream sends no keep-alives of its own.
	 */
	public boolean getDisableKeepAliveThread()
	{
		return _disableKeepAliveThread;
	}

	public void setDisableKeepAliveThread(boolean value)
	{
		_disableKeepAliveThread = value;
	}

	public SingleAction<LinkInitArgs> addOnLinkInit(SingleAction<LinkInitArgs> value)
	{
		_onLinkInit = Delegate.combine(_onLinkInit, value);
		return value;
	}

	public void removeOnLinkInit(SingleAction<LinkInitArgs> value)
	{
		_onLinkInit = Delegate.remove(_onLinkInit, value);
	}

	public SingleAction<LinkUpArgs> addOnLinkUp(SingleAction<LinkUpArgs> value)
	{
		_onLinkUp = Delegate.combine(_onLinkUp, value);
		return value;
	}

	public void removeOnLinkUp(SingleAction<LinkUpArgs> value)
	{
		_onLinkUp = Delegate.remove(_onLinkUp, value);
	}

	public SingleAction<LinkDownArgs> addOnLinkDown(SingleAction<LinkDownArgs> value)
	{
		_onLinkDown = Delegate.combine(_onLinkDown, value);
		return value;
	}

	public void removeOnLinkDown(SingleAction<LinkDownArgs> value)
	{
		_onLinkDown = Delegate.remove(_onLinkDown, value);
	}

	public SingleAction<LinkReceiveRTPArgs> addOnLinkReceiveRTP(SingleAction<LinkReceiveRTPArgs> value)
	{
		_onLinkReceiveRTP = Delegate.combine(_onLinkReceiveRTP, value);
		return value;
	}

	public void removeOnLinkReceiveRTP(SingleAction<LinkReceiveRTPArgs> value)
	{
		_onLinkReceiveRTP = Delegate.remove(_onLinkReceiveRTP, value);
	}

	public SingleAction<LinkReceiveRTCPArgs> addOnLinkReceiveRTCP(SingleAction<LinkReceiveRTCPArgs> value)
	{
		_onLinkReceiveRTCP = Delegate.combine(_onLinkReceiveRTCP, value);
		return value;
	}

	public void removeOnLinkReceiveRTCP(SingleAction<LinkReceiveRTCPArgs> value)
	{
		_onLinkReceiveRTCP = Delegate.remove(_onLinkReceiveRTCP, value);
	}

	public SingleAction<LinkReceiveSCTPArgs> addOnLinkReceiveSCTP(SingleAction<LinkReceiveSCTPArgs> value)
	{
		_onLinkReceiveSCTP = Delegate.combine(_onLinkReceiveSCTP, value);
		return value;
	}

	public void removeOnLinkReceiveSCTP(SingleAction<LinkReceiveSCTPArgs> value)
	{
		_onLinkReceiveSCTP = Delegate.remove(_onLinkReceiveSCTP, value);
	}

	public SingleAction<LinkSendRTCPArgs> addOnLinkSendRTCP(SingleAction<LinkSendRTCPArgs> value)
	{
		_onLinkSendRTCP = Delegate.combine(_onLinkSendRTCP, value);
		return value;
	}

	public void removeOnLinkSendRTCP(SingleAction<LinkSendRTCPArgs> value)
	{
		_onLinkSendRTCP = Delegate.remove(_onLinkSendRTCP, value);
	}

	/**
	 * Calls a handler; what it throws is rethrown apart, so the link's own handlers still run.
	 */
	private static <T> void invoke(SingleAction<T> handler, T args, String name)
	{
		if (handler != null)
		{
			try
			{
				handler.invoke(args);
			}
			catch (Exception ex)
			{
				// The name tells which link event the exception came from.
				AsyncException.asyncThrow(ex, "Stream -> " + name);
			}
		}
	}

	/**
	 * Raises OnLinkInit with the link's args. The stream and media indexes are not in LinkInitArgs.
	 */
	void raiseInit(LinkInitArgs args, int streamIndex, int mediaIndex)
	{
		invoke(_onLinkInit, args, "OnLinkInit");
	}

	/**
	 * Raises OnLinkUp with the link's args.
	 */
	void raiseUp(LinkUpArgs args, int streamIndex, int mediaIndex)
	{
		invoke(_onLinkUp, args, "OnLinkUp");
	}

	/**
	 * Raises OnLinkDown with the link's args.
	 */
	void raiseDown(LinkDownArgs args, int streamIndex, int mediaIndex)
	{
		invoke(_onLinkDown, args, "OnLinkDown");
	}

	void doRaiseReceiveRTP(Link link, RTPPacket packet, int streamIndex, int mediaIndex, Stream negotiatedStream, StreamFormat streamFormat)
	{
		// The handler is read once, and the args are built only when a handler is attached, so
		// packets with no listener allocate nothing.
		SingleAction<LinkReceiveRTPArgs> onReceiveRTP = _onLinkReceiveRTP;
		if (onReceiveRTP != null)
		{
			LinkReceiveRTPArgs args = new LinkReceiveRTPArgs();
			args.setLink(link);
			// The link must not be null; its conference is read for every packet.
			args.setConference(link.getConference());
			args.setPacket(packet);
			args.setStream(this);
			args.setStreamIndex(streamIndex);
			args.setMediaIndex(mediaIndex);
			// The args hold this stream as configured next to the stream both peers negotiated.
			args.setNegotiatedStream(negotiatedStream);
			args.setStreamFormat(streamFormat);
			invoke(onReceiveRTP, args, "OnLinkReceiveRTP");
		}
	}

	void doRaiseReceiveRTCP(Link link, RTCPPacket[] packets, int streamIndex, int mediaIndex, Stream negotiatedStream)
	{
		// The handler is read once, and the args are built only if a handler is attached.
		SingleAction<LinkReceiveRTCPArgs> onReceiveRTCP = _onLinkReceiveRTCP;
		if (onReceiveRTCP != null)
		{
			LinkReceiveRTCPArgs args = new LinkReceiveRTCPArgs();
			args.setLink(link);
			args.setConference(link.getConference());
			args.setPackets(packets);
			args.setStream(this);
			args.setStreamIndex(streamIndex);
			args.setMediaIndex(mediaIndex);
			args.setNegotiatedStream(negotiatedStream);
			invoke(onReceiveRTCP, args, "OnLinkReceiveRTCP");
		}
	}

	void doRaiseSendRTCP(Link link, RTCPPacket[] packets, int streamIndex, int mediaIndex, Stream negotiatedStream)
	{
		// The handler is read once, and the args are built only if a handler is attached.
		SingleAction<LinkSendRTCPArgs> onSendRTCP = _onLinkSendRTCP;
		if (onSendRTCP != null)
		{
			LinkSendRTCPArgs args = new LinkSendRTCPArgs();
			args.setLink(link);
			args.setConference(link.getConference());
			args.setPackets(packets);
			args.setStream(this);
			args.setStreamIndex(streamIndex);
			args.setMediaIndex(mediaIndex);
			args.setNegotiatedStream(negotiatedStream);
			invoke(onSendRTCP, args, "OnLinkSendRTCP");
		}
	}

	void doRaiseReceiveSCTP(Link link, SCTPMessage message, int channelIndex, int streamIndex, int mediaIndex, Stream negotiatedStream)
	{
		// The handler is read once, and the args are built only if a handler is attached.
		SingleAction<LinkReceiveSCTPArgs> onReceiveSCTP = _onLinkReceiveSCTP;
		if (onReceiveSCTP != null)
		{
			LinkReceiveSCTPArgs args = new LinkReceiveSCTPArgs();
			args.setLink(link);
			args.setConference(link.getConference());
			args.setMessage(message);
			args.setChannelIndex(channelIndex);
			args.setStream(this);
			args.setStreamIndex(streamIndex);
			args.setMediaIndex(mediaIndex);
			args.setNegotiatedStream(negotiatedStream);
			invoke(onReceiveSCTP, args, "OnLinkReceiveSCTP");
		}
	}

	/**
	 * Builds the agent's description of a stream. Formats without a payload type get the next
	 * dynamic one from dynamicPayloadType on that no format of the stream holds; the next free value
	 * comes back in dynamicPayloadTypeNext.
	 */
	static ICEMediaStream toICEMediaStream(Stream stream, int dynamicPayloadType, IntegerHolder dynamicPayloadTypeNext, TransportAddress[] serverAddresses, int index) throws Exception
	{
		// An SCTP stream has an empty array here, so the loop adds nothing and dynamicPayloadType
		// comes back unchanged. setFormats(null) would make this throw.
		StreamFormat[] formats = stream.getFormats();
		ICEMediaFormat[] mediaFormats = new ICEMediaFormat[formats.length];
		for (int i = 0; i < formats.length; i++)
		{
			StreamFormat format = formats[i];
			int payloadType = format.getPayloadType();
			// Any negative value, -1 by default, asks for a dynamic payload type.
			if (payloadType < 0)
			{
				// This skips values that a format of this stream holds explicitly. Example:
				// formats [unset, 96, unset] starting from 96. The first unset format skips 96 and
				// gets 97, the second gets 98, and 99 comes back as next.
				while (hasPayloadType(formats, dynamicPayloadType))
				{
					dynamicPayloadType++;
				}
				// The assigned type goes only into the agent format. The StreamFormat keeps its
				// own value.
				payloadType = dynamicPayloadType++;
			}
			// A channel count of 0 or less leaves the encoding parameters out (null).
			mediaFormats[i] = new ICEMediaFormat(payloadType, format.getEncodingName(), format.getClockRate(), format.getChannels() > 0 ? IntegerExtensions.toString(format.getChannels()) : null);
		}
		// Handing the next free value back lets the next stream's call start after the types given
		// here.
		dynamicPayloadTypeNext.setValue(dynamicPayloadType);

		StreamProtocol protocol = stream.getProtocol();
		// Default becomes SendReceive, so the agent never gets Default.
		Direction direction = stream.getDirection() == Direction.Default ? Direction.SendReceive : stream.getDirection();
		// SCTP is described with DTLS whatever getOfferDtls says.
		boolean useDtls = stream.getOfferDtls() || protocol == StreamProtocol.Sctp;
		// SSRC 0 and NACK buffer length -1 let the agent stream pick its own.
		return new ICEMediaStream(serverAddresses, mediaFormats, stream.getType().name().toLowerCase(), protocol, RtpMode.Extended, direction, stream.getEncryptionModes(), EncryptionRole.Default, useDtls, stream.getMultiplexRtpRtcp(), stream.getSctpProtocol(), _sctpChannelCount, _sctpPort, _sctpMaxMessageSize, 0, index, -1);
	}

	private static boolean hasPayloadType(StreamFormat[] formats, int payloadType)
	{
		for (StreamFormat format : formats)
		{
			if (format.getPayloadType() == payloadType)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Describes an agent stream, local or negotiated, as a Stream.
	 */
	static Stream fromICEMediaStream(ICEMediaStream mediaStream)
	{
		ICEMediaFormat[] mediaFormats = mediaStream.getMediaFormats();
		StreamFormat[] formats = new StreamFormat[mediaFormats.length];
		for (int i = 0; i < mediaFormats.length; i++)
		{
			ICEMediaFormat mediaFormat = mediaFormats[i];
			String parameters = mediaFormat.getEncodingParameters();
			// Empty or absent encoding parameters become 0 channels. Anything that is not an
			// integer makes parseInt throw NumberFormatException.
			formats[i] = new StreamFormat(mediaFormat.getEncodingName(), mediaFormat.getClockRate(), StringExtensions.isNullOrEmpty(parameters) ? 0 : Integer.parseInt(parameters));
			// The negotiated payload type is kept, so this format no longer asks for a dynamic
			// one.
			formats[i].setPayloadType(mediaFormat.getRtpPayloadType());
		}

		StreamType type = null;
		// The match ignores case. If no StreamType matches, type stays null.
		for (StreamType t : StreamType.values())
		{
			if (t.name().equalsIgnoreCase(mediaStream.getSdpMediaType()))
			{
				type = t;
			}
		}

		// The formats constructor is used even for SCTP; setProtocol below sets the agent stream's
		// protocol. The link event handlers are not carried over, so the new Stream has none.
		Stream stream = new Stream(type, formats);
		stream.setProtocol(mediaStream.getProtocol());
		stream.setDirection(mediaStream.getDirection());
		stream.setMultiplexRtpRtcp(mediaStream.getMultiplexRtpRtcp());
		stream.setOfferDtls(mediaStream.getOfferDtls());
		stream.setEncryptionModes(mediaStream.getEncryptionModes());
		stream.setSctpProtocol(mediaStream.getSctpProtocol());
		stream.setMaxQueuedPackets(mediaStream._maxQueuedPackets);
		stream.setDisableKeepAliveThread(mediaStream.getDisableKeepAliveThread());
		return stream;
	}
}
