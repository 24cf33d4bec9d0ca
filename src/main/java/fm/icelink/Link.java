/*
 * Wraps an ICE agent behind the base link's operations: creating and accepting offers and answers,
 * closing, sending and receiving RTP, RTCP and SCTP, and reporting per-stream statistics,
 * candidates and remote DTLS certificates. Initialization resolves each configured server address
 * through DNS into a shared array, counting outstanding lookups down under a lock, and invokes its
 * completion only when the count reaches zero. The agent is built later from that array, so
 * initialization is expected to finish before create or accept. Callers' callbacks travel as
 * dynamic values on the agent's argument objects and are read back in the matching handler. Each
 * ICE media stream is tagged with its configuring Stream so agent events can be routed back to it.
 */
package fm.icelink;

import fm.Dns;
import fm.Holder;
import fm.IntegerHolder;
import fm.Log;

import java.util.ArrayList;

/**
 * Link backed by a single lazily created ICE agent; the agent's events are forwarded to the base
 * link's raise methods.
 */
public class Link extends BaseLink {

    /**
     * Every remote DTLS certificate the agent has reported, in arrival order; it is read and
     * written only while holding the lock below.
     */
    private ArrayList<byte[]> __remoteDtlsCertificates = new ArrayList<byte[]>();
    private Object __remoteDtlsCertificatesLock = new Object();
    /**
     * Null until the first createInternal or acceptInternal; the statistics and candidate getters
     * return empty arrays while it is null.
     */
    private ICEAgent _agent = null;
    /**
     * One slot per configured server address, filled by position as DNS answers arrive; a slot
     * whose host could not be resolved stays null. If a host resolves to two addresses, both are
     * written to the same slot and the second one is what remains.
     */
    private TransportAddress[] _resolvedServerAddresses;
    /**
     * Number of DNS lookups not yet answered; the callback that brings it to zero is the one that
     * invokes the initialization completion.
     */
    private int _resolvesRemaining = 0;
    private Object _resolvesRemainingLock = new Object();
    /**
     * Key under which each ICE media stream stores the Stream it was built from.
     */
    private static String _streamKey = "fm.icelink.stream";

    /**
     * Builds the agent if none exists, then has it accept the remote offer or answer. The new
     * agent is a non-initiator and is controlled, unless the remote SDP advertises ice-lite, in
     * which case the local side must take the controlling role. If createInternal already built an
     * initiator agent, that agent is reused here to accept the answer.
     */
    @Override
    void acceptInternal(AcceptArgs acceptArgs, fm.EmptyAction success, fm.SingleAction<java.lang.Exception> failure) throws java.lang.Exception {
        final Link link = this;
        if (_agent == null) {
            ICEAgentRole controlled = ICEAgentRole.Controlled;
            // A plain substring search over the whole SDP text; any occurrence switches the role.
            if (fm.StringExtensions.indexOf(acceptArgs.getOfferAnswer().getSdpMessage(), "a=ice-lite") > -1) {
                controlled = ICEAgentRole.Controlling;
            }
            _agent = createAgent(false, controlled);
            // Handlers must be attached before the agent does any work, otherwise its first events
            // would reach no one.
            attachEvents();
        }


        ICEAcceptArgs newArgs = new ICEAcceptArgs(acceptArgs.getOfferAnswer());
        // Exceptions thrown by the link's handlers are swallowed inside these wrappers and never
        // reach the agent.
        newArgs.setOnFailure(new fm.SingleAction<ICEAcceptFailureArgs>() {
            public void invoke(ICEAcceptFailureArgs e) {
                try {
                    link.onAcceptInternalFailure(e);
                } catch (java.lang.Exception ex) {
                }
            }
        });
        newArgs.setOnSuccess(new fm.SingleAction<ICEAcceptSuccessArgs>() {
            public void invoke(ICEAcceptSuccessArgs e) {
                try {
                    link.onAcceptInternalSuccess(e);
                } catch (java.lang.Exception ex) {
                }
            }
        });

        // The caller's callbacks ride on the args object; whichever of the success or failure
        // handlers fires reads its callback back and clears both entries.
        newArgs.setDynamicValue("success", success);
        newArgs.setDynamicValue("failure", failure);

        _agent.accept(newArgs);
    }

    @Override
    void addRemoteCandidateInternal(Candidate candidate) throws java.lang.Exception {
        // Requires that create or accept has already built the agent.
        _agent.addRemoteCandidate(candidate);
    }

    /**
     * Subscribes the link to the agent's ten events: init, up, candidate, local addresses,
     * received RTP, RTCP and SCTP, sent RTCP, down and remote certificate. Each wrapper calls the
     * matching onAgent handler and drops any exception it throws. Called right after the agent is
     * built in acceptInternal and createInternal.
     */
    private void attachEvents() throws java.lang.Exception {
        final Link link = this;

        // Detach handlers.
        _agent.removeOnInit(new fm.SingleAction<ICEAgentInitArgs>() {
            public void invoke(ICEAgentInitArgs e) {
                try {
                    link.onAgentInit(e);
                } catch (java.lang.Exception ex) {
                }
            }
        });
        _agent.removeOnUp(new fm.SingleAction<ICEAgentUpArgs>() {
            public void invoke(ICEAgentUpArgs e) {
                try {
                    link.onAgentUp(e);
                } catch (java.lang.Exception ex) {
                }
            }
        });
        _agent.removeOnCandidate(new fm.SingleAction<ICEAgentCandidateArgs>() {
            public void invoke(ICEAgentCandidateArgs e) {
                try {
                    link.onAgentCandidate(e);
                } catch (java.lang.Exception ex) {
                }
            }
        });
        _agent.removeOnLocalAddresses(new fm.SingleAction<ICEAgentLocalAddressesArgs>() {
            public void invoke(ICEAgentLocalAddressesArgs e) {
                try {
                    link.onAgentLocalAddresses(e);
                } catch (java.lang.Exception ex) {
                }
            }
        });
        _agent.removeOnReceiveRTP(new fm.SingleAction<ICEAgentReceiveRTPArgs>() {
            public void invoke(ICEAgentReceiveRTPArgs e) {
                try {
                    link.onAgentReceiveRTP(e);
                } catch (java.lang.Exception ex) {
                }
            }
        });
        _agent.removeOnReceiveRTCP(new fm.SingleAction<ICEAgentReceiveRTCPArgs>() {
            public void invoke(ICEAgentReceiveRTCPArgs e) {
                try {
                    link.onAgentReceiveRTCP(e);
                } catch (java.lang.Exception ex) {
                }
            }
        });
        _agent.removeOnReceiveSCTP(new fm.SingleAction<ICEAgentReceiveSCTPArgs>() {
            public void invoke(ICEAgentReceiveSCTPArgs e) {
                try {
                    link.onAgentReceiveSCTP(e);
                } catch (java.lang.Exception ex) {
                }
            }
        });
        _agent.removeOnSendRTCP(new fm.SingleAction<ICEAgentSendRTCPArgs>() {
            public void invoke(ICEAgentSendRTCPArgs e) {
                try {
                    link.onAgentSendRTCP(e);
                } catch (java.lang.Exception ex) {
                }
            }
        });
        _agent.removeOnDown(new fm.SingleAction<ICEAgentDownArgs>() {
            public void invoke(ICEAgentDownArgs e) {
                try {
                    link.onAgentDown(e);
                } catch (java.lang.Exception ex) {
                }
            }
        });
        _agent.removeOnRemoteCertificate(new fm.SingleAction<byte[]>() {
            public void invoke(byte[] remoteCertificate) {
                try {
                    link.onAgentRemoteCertificate(remoteCertificate);
                } catch (java.lang.Exception ex) {
                }
            }
        });

        // Attach handlers.
        _agent.addOnInit(new fm.SingleAction<ICEAgentInitArgs>() {
            public void invoke(ICEAgentInitArgs e) {
                try {
                    link.onAgentInit(e);
                } catch (java.lang.Exception ex) {
                }
            }
        });
        _agent.addOnUp(new fm.SingleAction<ICEAgentUpArgs>() {
            public void invoke(ICEAgentUpArgs e) {
                try {
                    link.onAgentUp(e);
                } catch (java.lang.Exception ex) {
                }
            }
        });
        _agent.addOnCandidate(new fm.SingleAction<ICEAgentCandidateArgs>() {
            public void invoke(ICEAgentCandidateArgs e) {
                try {
                    link.onAgentCandidate(e);
                } catch (java.lang.Exception ex) {
                }
            }
        });
        _agent.addOnLocalAddresses(new fm.SingleAction<ICEAgentLocalAddressesArgs>() {
            public void invoke(ICEAgentLocalAddressesArgs e) {
                try {
                    link.onAgentLocalAddresses(e);
                } catch (java.lang.Exception ex) {
                }
            }
        });
        _agent.addOnReceiveRTP(new fm.SingleAction<ICEAgentReceiveRTPArgs>() {
            public void invoke(ICEAgentReceiveRTPArgs e) {
                try {
                    link.onAgentReceiveRTP(e);
                } catch (java.lang.Exception ex) {
                }
            }
        });
        _agent.addOnReceiveRTCP(new fm.SingleAction<ICEAgentReceiveRTCPArgs>() {
            public void invoke(ICEAgentReceiveRTCPArgs e) {
                try {
                    link.onAgentReceiveRTCP(e);
                } catch (java.lang.Exception ex) {
                }
            }
        });
        _agent.addOnReceiveSCTP(new fm.SingleAction<ICEAgentReceiveSCTPArgs>() {
            public void invoke(ICEAgentReceiveSCTPArgs e) {
                try {
                    link.onAgentReceiveSCTP(e);
                } catch (java.lang.Exception ex) {
                }
            }
        });
        _agent.addOnSendRTCP(new fm.SingleAction<ICEAgentSendRTCPArgs>() {
            public void invoke(ICEAgentSendRTCPArgs e) {
                try {
                    link.onAgentSendRTCP(e);
                } catch (java.lang.Exception ex) {
                }
            }
        });
        _agent.addOnDown(new fm.SingleAction<ICEAgentDownArgs>() {
            public void invoke(ICEAgentDownArgs e) {
                try {
                    link.onAgentDown(e);
                } catch (java.lang.Exception ex) {
                }
            }
        });
        _agent.addOnRemoteCertificate(new fm.SingleAction<byte[]>() {
            public void invoke(byte[] remoteCertificate) {
                try {
                    link.onAgentRemoteCertificate(remoteCertificate);
                } catch (java.lang.Exception ex) {
                }
            }
        });
    }

    /**
     * Without an agent there is nothing to tear down, so complete runs at once with a null
     * exception. Otherwise the agent disconnects with the close reason and onDisconnectComplete
     * later hands complete the agent's exception.
     */
    @Override
    void closeInternal(CloseArgs closeArgs, fm.SingleAction<java.lang.Exception> complete) throws java.lang.Exception {
        final Link link = this;
        if (_agent == null) {
            complete.invoke(null);
        } else {

            ICEDisconnectArgs newArgs = new ICEDisconnectArgs(closeArgs.getReason());
            newArgs.setOnComplete(new fm.SingleAction<ICEDisconnectCompleteArgs>() {
                public void invoke(ICEDisconnectCompleteArgs e) {
                    try {
                        link.onDisconnectComplete(e);
                    } catch (java.lang.Exception ex) {
                    }
                }
            });

            // Read back and cleared by onDisconnectComplete.
            newArgs.setDynamicValue("complete", complete);

            _agent.disconnect(newArgs);
        }
    }

    /**
     * Combines the base link's relay, DTLS, ICE, address and timing settings with the resolved
     * server addresses. Candidate mode is reduced to a flag that is true only for Early.
     * getMediaStreams runs here, so every call also re-tags each configured stream on a freshly
     * built ICE media stream.
     */
    private ICEAgent createAgent(boolean initiator, ICEAgentRole role) throws java.lang.Exception {
        return new ICEAgent(initiator, role, _resolvedServerAddresses, getMediaStreams(), super.getRelayUsernames(), super.getRelayRealms(), super.getRelayPasswords(), super.getDtlsCertificate(), super.getDtlsCipherSuites(), super.getDtlsServerMinVersion(), super.getDtlsServerMaxVersion(), super.getDtlsClientVersion(), super.getPublicIPAddresses(), super.getPrivateIPAddresses(), super.getIceUsernameFragment(), super.getIcePassword(), super.getCname(), fm.Global.equals(super.getCandidateMode(), CandidateMode.Early), super.getEarlyCandidatesTimeout(), super.getVirtualAdapters(), super.getSuppressPrivateCandidates(), super.getSuppressPublicCandidates(), super.getSuppressRelayCandidates(), super.getDisableAutomaticReports(), super.getKeepAliveInterval(), super.getDeadStreamTimeout());
    }

    /**
     * Builds the agent if none exists, as the initiator and always in the controlling role, then
     * asks it to create an offer or answer. The result reaches success through
     * onCreateInternalSuccess, or failure through onCreateInternalFailure.
     */
    @Override
    void createInternal(CreateArgs createArgs, fm.SingleAction<OfferAnswer> success, fm.SingleAction<java.lang.Exception> failure) throws java.lang.Exception {
        final Link link = this;
        if (_agent == null) {
            _agent = createAgent(true, ICEAgentRole.Controlling);
            attachEvents();
        }


        ICECreateArgs newArgs = new ICECreateArgs();
        newArgs.setOnFailure(new fm.SingleAction<ICECreateFailureArgs>() {
            public void invoke(ICECreateFailureArgs e) {
                try {
                    link.onCreateInternalFailure(e);
                } catch (java.lang.Exception ex) {
                }
            }
        });
        newArgs.setOnSuccess(new fm.SingleAction<ICECreateSuccessArgs>() {
            public void invoke(ICECreateSuccessArgs e) {
                try {
                    link.onCreateInternalSuccess(e);
                } catch (java.lang.Exception ex) {
                }
            }
        });

        // Read back and cleared by whichever create handler fires.
        newArgs.setDynamicValue("success", success);
        newArgs.setDynamicValue("failure", failure);

        _agent.create(newArgs);
    }

    /**
     * Runs once per configured server address with that address's DNS result. An empty or null
     * result is replaced by the host itself when the host is already a literal IP address;
     * otherwise the failure is logged and the slot keeps its null. Either way the countdown below
     * still runs.
     */
    private void dnsResolveCallback(String[] serverIPAddresses, Object stateObj) {
        LinkInitializeState state = (LinkInitializeState) stateObj;

        if (serverIPAddresses == null || fm.ArrayExtensions.getLength(serverIPAddresses) == 0) {
            if (TransportAddress.isIPAddress(state.getHost())) {
                serverIPAddresses = new String[]{state.getHost()};
            } else {
                Log.errorFormat("Server address '{0}' could not be resolved.", new String[]{state.getHost()});
            }
        }

        if (serverIPAddresses != null) {
            for (String serverIPAddress : serverIPAddresses) {
                TransportAddress address = new TransportAddress(serverIPAddress, state.getPort());
                // Logs only when the address text differs from the configured host string.
                if (!fm.Global.equals(state.getHost(), address.toString())) {
                    Log.infoFormat("Server address '{0}' resolved to {1}.", new String[]{state.getHost(), address.toString()});
                }
                // The state's index selects the slot, so lookups may be answered in any order and
                // still land in the right place.
                synchronized (_resolvesRemainingLock) {
                    _resolvedServerAddresses[state.getIndex()] = address;
                }
            }
        }

        // An address that could not be resolved counts down as well, so initialize still
        // completes. The decrement and the zero check happen inside one lock. This means only
        // one callback can see the count reach zero and go on to invoke complete.
        synchronized (_resolvesRemainingLock) {
            _resolvesRemaining--;
            if (_resolvesRemaining > 0) {
                return;
            }
        }

        // Reached only by the callback that took the count to zero; complete receives this link,
        // and a null complete is skipped.
        if (state.getComplete() != null) {
            state.getComplete().invoke(this);
        }
    }

    /**
     * Raises the event twice, first on the configured Stream tagged on the media stream, then on
     * the link itself. The negotiated stream is picked by media index and is null before
     * negotiation or when the index runs past the array; for example, with two negotiated streams
     * a media index of 2 yields null.
     */
    private void doRaiseReceiveRTCP(RTCPPacket[] packets, ICEMediaStream mediaStream, int streamIndex, int mediaIndex) throws java.lang.Exception {
        Stream stream = Stream.fromICEMediaStream(mediaStream);
        Stream[] negotiatedStreams = super.getNegotiatedStreams();
        Stream negotiatedStream = negotiatedStreams != null && mediaIndex < fm.ArrayExtensions.getLength(negotiatedStreams) ? negotiatedStreams[mediaIndex] : null;

        getStream(mediaStream).doRaiseReceiveRTCP(this, packets, streamIndex, mediaIndex, negotiatedStream);
        super.raiseReceiveRTCP(packets, stream, streamIndex, mediaIndex, negotiatedStream);
    }

    /**
     * Same routing as doRaiseReceiveRTCP, plus the configured format whose payload type equals the
     * packet's RTP payload type, or null when none matches. The Stream used for matching is
     * rebuilt from the ICE media stream, not the tagged one.
     */
    private void doRaiseReceiveRTP(RTPPacket packet, ICEMediaStream mediaStream, ICEMediaFormat mediaFormat, int streamIndex, int mediaIndex) throws java.lang.Exception {
        Stream stream = Stream.fromICEMediaStream(mediaStream);
        StreamFormat matchingStreamFormat = getMatchingStreamFormat(stream, mediaFormat);
        Stream[] negotiatedStreams = super.getNegotiatedStreams();
        Stream negotiatedStream = negotiatedStreams != null && mediaIndex < fm.ArrayExtensions.getLength(negotiatedStreams) ? negotiatedStreams[mediaIndex] : null;

        getStream(mediaStream).doRaiseReceiveRTP(this, packet, streamIndex, mediaIndex, negotiatedStream, matchingStreamFormat);
        super.raiseReceiveRTP(packet, stream, streamIndex, mediaIndex, negotiatedStream, matchingStreamFormat);
    }

    /**
     * Same routing as doRaiseReceiveRTCP, carrying the SCTP message and its channel index through
     * to both handlers.
     */
    private void doRaiseReceiveSCTP(SCTPMessage message, int channelIndex, ICEMediaStream mediaStream, int streamIndex, int mediaIndex) throws java.lang.Exception {
        Stream stream = Stream.fromICEMediaStream(mediaStream);
        Stream[] negotiatedStreams = super.getNegotiatedStreams();
        Stream negotiatedStream = negotiatedStreams != null && mediaIndex < fm.ArrayExtensions.getLength(negotiatedStreams) ? negotiatedStreams[mediaIndex] : null;

        getStream(mediaStream).doRaiseReceiveSCTP(this, message, channelIndex, streamIndex, mediaIndex, negotiatedStream);
        super.raiseReceiveSCTP(message, channelIndex, stream, streamIndex, mediaIndex, negotiatedStream);
    }

    /**
     * Same routing as doRaiseReceiveRTCP, for RTCP packets the agent is about to send.
     */
    private void doRaiseSendRTCP(RTCPPacket[] packets, ICEMediaStream mediaStream, int streamIndex, int mediaIndex) throws java.lang.Exception {
        Stream stream = Stream.fromICEMediaStream(mediaStream);
        Stream[] negotiatedStreams = super.getNegotiatedStreams();
        Stream negotiatedStream = negotiatedStreams != null && mediaIndex < fm.ArrayExtensions.getLength(negotiatedStreams) ? negotiatedStreams[mediaIndex] : null;

        getStream(mediaStream).doRaiseSendRTCP(this, packets, streamIndex, mediaIndex, negotiatedStream);
        super.raiseSendRTCP(packets, stream, streamIndex, mediaIndex, negotiatedStream);
    }

    /**
     * Gets an array of values representing the number of bytes received over the link via RTCP for each media stream.
     *
     */
    public long[] getBytesReceivedRTCP() {
        // One entry per agent media stream, in the order the agent returns them; before any agent
        // exists the result is an empty array, not null.
        if (_agent != null) {
            int index = 0;
            long[] values = new long[fm.ArrayExtensions.getLength(_agent.getMediaStreams())];
            for (ICEMediaStream stream : _agent.getMediaStreams()) {
                values[index++] = stream.getBytesReceivedRTCP();
            }
            return values;
        }
        return new long[0];
    }

    /**
     * Gets an array of values representing the number of bytes received over the link via RTP for each media stream.
     *
     */
    public long[] getBytesReceivedRTP() {
        // Same per-stream layout as getBytesReceivedRTCP, reading RTP bytes received.
        if (_agent != null) {
            int index = 0;
            long[] values = new long[fm.ArrayExtensions.getLength(_agent.getMediaStreams())];
            for (ICEMediaStream stream : _agent.getMediaStreams()) {
                values[index++] = stream.getBytesReceivedRTP();
            }
            return values;
        }
        return new long[0];
    }

    /**
     * Gets an array of values representing the number of bytes sent over the link via RTCP for each media stream.
     *
     */
    public long[] getBytesSentRTCP() {
        // Same per-stream layout as getBytesReceivedRTCP, reading RTCP bytes sent.
        if (_agent != null) {
            int index = 0;
            long[] values = new long[fm.ArrayExtensions.getLength(_agent.getMediaStreams())];
            for (ICEMediaStream stream : _agent.getMediaStreams()) {
                values[index++] = stream.getBytesSentRTCP();
            }
            return values;
        }
        return new long[0];
    }

    /**
     * Gets an array of values representing the number of bytes sent over the link via RTP for each media stream.
     *
     */
    public long[] getBytesSentRTP() {
        // Same per-stream layout as getBytesReceivedRTCP, reading RTP bytes sent.
        if (_agent != null) {
            int index = 0;
            long[] values = new long[fm.ArrayExtensions.getLength(_agent.getMediaStreams())];
            for (ICEMediaStream stream : _agent.getMediaStreams()) {
                values[index++] = stream.getBytesSentRTP();
            }
            return values;
        }
        return new long[0];
    }

    /**
     * Server-reflexive and peer-reflexive candidates both map to Public and relayed ones to Relay;
     * any other value, such as a host candidate, falls through to Private.
     */
    private CandidateType getCandidateTypeFromSDP(String sdpCandidateType) {
        if (fm.Global.equals(sdpCandidateType, SDPCandidateType.getServerReflexive())) {
            return CandidateType.Public;
        }
        if (fm.Global.equals(sdpCandidateType, SDPCandidateType.getPeerReflexive())) {
            return CandidateType.Public;
        }
        if (fm.Global.equals(sdpCandidateType, SDPCandidateType.getRelayed())) {
            return CandidateType.Relay;
        }
        return CandidateType.Private;
    }

    /**
     * Gets an array of values representing the number of inbound packets lost over the link via RTP for each media stream.
     *
     */
    public int[] getInboundPacketsLostRTP() {
        // Per-stream int counts, laid out like getBytesReceivedRTCP.
        if (_agent != null) {
            int index = 0;
            int[] values = new int[fm.ArrayExtensions.getLength(_agent.getMediaStreams())];
            for (ICEMediaStream stream : _agent.getMediaStreams()) {
                values[index++] = stream.getInboundPacketsLostRTP();
            }
            return values;
        }
        return new int[0];
    }

    /**
     * Gets a value indicating whether the link is relayed. Returns true if at least one stream is relayed.
     *
     */
    public boolean getIsRelayed()
            throws java.lang.Exception {
        // False when getIsStreamRelayed yields null or an empty array, so a link with no active
        // pairs reports as not relayed.
        boolean[] isStreamRelayed = getIsStreamRelayed();
        if (isStreamRelayed != null) {
            for (boolean streamRelayed : isStreamRelayed) {
                if (streamRelayed) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Gets an array of values indicating whether the link contains relayed streams.
     *
     */
    public boolean[] getIsStreamRelayed()
            throws java.lang.Exception {
        // Pairs local and remote candidate types by position, one entry per component with an
        // active pair. An entry is true if either side is a relay; for example, local [Private,
        // Relay] and remote [Public, Public] give [false, true]. Arrays of different lengths give
        // null.
        CandidateType[] localCandidateTypes = getLocalCandidateTypes();
        CandidateType[] remoteCandidateTypes = getRemoteCandidateTypes();
        if (fm.ArrayExtensions.getLength(localCandidateTypes) != fm.ArrayExtensions.getLength(remoteCandidateTypes)) {
            return null;
        }
        boolean[] relayed = new boolean[fm.ArrayExtensions.getLength(localCandidateTypes)];
        for (int i = 0; i < fm.ArrayExtensions.getLength(relayed); i++) {
            relayed[i] = fm.Global.equals(localCandidateTypes[i], CandidateType.Relay) || fm.Global.equals(remoteCandidateTypes[i], CandidateType.Relay);
        }
        return relayed;
    }

    /**
     * Gets an array of local candidates.
     *
     */
    public Candidate[] getLocalCandidates()
            throws java.lang.Exception {
        // Collects the local candidate of each component's active pair, skipping components with
        // no active pair or no local candidate, so positions in the result need not match stream
        // positions.
        ArrayList<Candidate> candidates = new ArrayList<Candidate>();
        if (_agent != null && _agent.getMediaStreams() != null) {
            for (ICEMediaStream stream : _agent.getMediaStreams()) {
                for (ICEComponent component : stream.getComponents()) {
                    if (component.getActiveCandidatePair() != null) {
                        ICECandidate localCandidate = component.getActiveCandidatePair().getLocalCandidate();
                        if (localCandidate != null) {
                            candidates.add(localCandidate.toCandidate());
                        }
                    }
                }
            }
        }
        return candidates.toArray(new Candidate[0]);
    }

    /**
     * Gets an array of local candidate types.
     *
     */
    public CandidateType[] getLocalCandidateTypes()
            throws java.lang.Exception {
        // One entry per component that has an active pair, in stream then component order;
        // getIsStreamRelayed matches these positions against getRemoteCandidateTypes.
        ArrayList<CandidateType> types = new ArrayList<CandidateType>();
        if (_agent != null && _agent.getMediaStreams() != null) {
            for (ICEMediaStream stream : _agent.getMediaStreams()) {
                for (ICEComponent component : stream.getComponents()) {
                    if (component.getActiveCandidatePair() != null) {
                        types.add(getCandidateTypeFromSDP(SDPCandidateType.getCandidateTypeForCandidate(component.getActiveCandidatePair().getLocalCandidate())));
                    }
                }
            }
        }
        return types.toArray(new CandidateType[0]);
    }

    /**
     * Returns the first configured format whose payload type equals the ICE format's RTP payload
     * type, or null when the stream has none.
     */
    private StreamFormat getMatchingStreamFormat(Stream stream, ICEMediaFormat mediaFormat) {
        for (StreamFormat streamFormat : stream.getFormats()) {
            if (streamFormat.getPayloadType() == mediaFormat.getRtpPayloadType()) {
                return streamFormat;
            }
        }
        return null;

    }

    /**
     * Converts the configured streams, in order, into ICE media streams for a new agent. Dynamic
     * payload numbering starts at 0x60, and each conversion reports through the holder the value
     * the next stream starts from, so consecutive streams do not reuse numbers.
     */
    private ICEMediaStream[] getMediaStreams()
            throws java.lang.Exception {
        int index = 0;
        ArrayList<ICEMediaStream> mediaStreams = new ArrayList<ICEMediaStream>();
        int dynamicPayloadType = 0x60;
        for (Stream stream : super.getStreams()) {
			int dynamicPayloadTypeNext = 0;


            IntegerHolder payloadTypeHolder = new IntegerHolder(dynamicPayloadTypeNext);
            // index++ gives each media stream its position in getStreams() as its index. Agent
            // events later report this position back as the media index.
            ICEMediaStream mediaStream = Stream.toICEMediaStream(stream, dynamicPayloadType, payloadTypeHolder, _resolvedServerAddresses, index++);
            dynamicPayloadTypeNext = payloadTypeHolder.getValue();

            dynamicPayloadType = dynamicPayloadTypeNext;

            // SCTP streams take the SCTP port range; every other protocol takes the RTP range.
            if (fm.Global.equals(mediaStream.getProtocol(), StreamProtocol.Sctp)) {
                mediaStream._portMin = super.getSctpPortMin();
                mediaStream._portMax = super.getSctpPortMax();
            } else {
                mediaStream._portMin = super.getRtpPortMin();
                mediaStream._portMax = super.getRtpPortMax();
            }

            mediaStream._maxQueuedPackets = stream.getMaxQueuedPackets();
            mediaStream.setDisableKeepAliveThread(stream.getDisableKeepAliveThread());

            mediaStreams.add(mediaStream);
            // The tag is what getStream later reads to route agent events back to this configured
            // stream.
            setStream(mediaStream, stream);
        }
        return mediaStreams.toArray(new ICEMediaStream[0]);
    }

    /**
     * Gets an array of values representing the number of outbound packets lost over the link via RTP for each media stream.
     *
     */
    public int[] getOutboundPacketsLostRTP() {
        // Per-stream int counts of outbound RTP loss, laid out like getBytesReceivedRTCP.
        if (_agent != null) {
            int index = 0;
            int[] values = new int[fm.ArrayExtensions.getLength(_agent.getMediaStreams())];
            for (ICEMediaStream stream : _agent.getMediaStreams()) {
                values[index++] = stream.getOutboundPacketsLostRTP();
            }
            return values;
        }
        return new int[0];
    }

    /**
     * Gets an array of values representing the number of packets received over the link via RTCP for each media stream.
     *
     */
    public long[] getPacketsReceivedRTCP() {
        // Per-stream RTCP packets received, laid out like getBytesReceivedRTCP.
        if (_agent != null) {
            int index = 0;
            long[] values = new long[fm.ArrayExtensions.getLength(_agent.getMediaStreams())];
            for (ICEMediaStream stream : _agent.getMediaStreams()) {
                values[index++] = stream.getPacketsReceivedRTCP();
            }
            return values;
        }
        return new long[0];
    }

    /**
     * Gets an array of values representing the number of packets received over the link via RTP for each media stream.
     *
     */
    public long[] getPacketsReceivedRTP() {
        // Per-stream RTP packets received, laid out like getBytesReceivedRTCP.
        if (_agent != null) {
            int index = 0;
            long[] values = new long[fm.ArrayExtensions.getLength(_agent.getMediaStreams())];
            for (ICEMediaStream stream : _agent.getMediaStreams()) {
                values[index++] = stream.getPacketsReceivedRTP();
            }
            return values;
        }
        return new long[0];
    }

    /**
     * Gets an array of values representing the number of packets sent over the link via RTCP for each media stream.
     *
     */
    public long[] getPacketsSentRTCP() {
        // Per-stream RTCP packets sent, laid out like getBytesReceivedRTCP.
        if (_agent != null) {
            int index = 0;
            long[] values = new long[fm.ArrayExtensions.getLength(_agent.getMediaStreams())];
            for (ICEMediaStream stream : _agent.getMediaStreams()) {
                values[index++] = stream.getPacketsSentRTCP();
            }
            return values;
        }
        return new long[0];
    }

    /**
     * Gets an array of values representing the number of packets sent over the link via RTP for each media stream.
     *
     */
    public long[] getPacketsSentRTP() {
        // Per-stream RTP packets sent, laid out like getBytesReceivedRTCP.
        if (_agent != null) {
            int index = 0;
            long[] values = new long[fm.ArrayExtensions.getLength(_agent.getMediaStreams())];
            for (ICEMediaStream stream : _agent.getMediaStreams()) {
                values[index++] = stream.getPacketsSentRTP();
            }
            return values;
        }
        return new long[0];
    }

    /**
     * Gets an array of remote candidates.
     *
     */
    public Candidate[] getRemoteCandidates()
            throws java.lang.Exception {
        // Mirror of getLocalCandidates for the remote side of each active pair.
        ArrayList<Candidate> candidates = new ArrayList<Candidate>();
        if (_agent != null && _agent.getMediaStreams() != null) {
            for (ICEMediaStream stream : _agent.getMediaStreams()) {
                for (ICEComponent component : stream.getComponents()) {
                    if (component.getActiveCandidatePair() != null) {
                        ICECandidate remoteCandidate = component.getActiveCandidatePair().getRemoteCandidate();
                        if (remoteCandidate != null) {
                            candidates.add(remoteCandidate.toCandidate());
                        }
                    }
                }
            }
        }
        return candidates.toArray(new Candidate[0]);
    }

    /**
     * Gets an array of remote candidate types.
     *
     */
    public CandidateType[] getRemoteCandidateTypes()
            throws java.lang.Exception {
        // Mirror of getLocalCandidateTypes for the remote side; its length is compared with the
        // local array in getIsStreamRelayed.
        ArrayList<CandidateType> types = new ArrayList<CandidateType>();
        if (_agent != null && _agent.getMediaStreams() != null) {
            for (ICEMediaStream stream : _agent.getMediaStreams()) {
                for (ICEComponent component : stream.getComponents()) {
                    if (component.getActiveCandidatePair() != null) {
                        types.add(getCandidateTypeFromSDP(SDPCandidateType.getCandidateTypeForCandidate(component.getActiveCandidatePair().getRemoteCandidate())));
                    }
                }
            }
        }
        return types.toArray(new CandidateType[0]);
    }

    /**
     * Gets the remote DTLS certificate from the first remote certificate that has been received.
     *
     */
    public byte[] getRemoteDtlsCertificate() {
        // Null when no certificate has arrived yet; otherwise the earliest one received.
        byte[][] remoteDtlsCertificates = getRemoteDtlsCertificates();
        if (remoteDtlsCertificates == null || (fm.ArrayExtensions.getLength(remoteDtlsCertificates) == 0)) {
            return null;
        }
        return remoteDtlsCertificates[0];
    }

    /**
     * Gets an array of remote DTLS certificates for each remote certificate that has been received.
     *
     */
    public byte[][] getRemoteDtlsCertificates() {

        // toArray builds a new outer array under the lock, so later arrivals do not change what
        // the caller holds; the byte arrays inside are the same objects that were stored.
        synchronized (__remoteDtlsCertificatesLock) {
            return __remoteDtlsCertificates.toArray(new byte[0][]);
        }
    }

    /**
     * Gets an array of values representing the round-trip time of the link for each media stream.
     *
     */
    public double[] getRoundTripTime() {
        // Per-stream round-trip times as doubles, laid out like getBytesReceivedRTCP.
        if (_agent != null) {
            int index = 0;
            double[] values = new double[fm.ArrayExtensions.getLength(_agent.getMediaStreams())];
            for (ICEMediaStream stream : _agent.getMediaStreams()) {
                values[index++] = stream.getRoundTripTime();
            }
            return values;
        }
        return new double[0];
    }

    /**
     * Reads back the Stream that setStream stored under the stream key while getMediaStreams was
     * building the agent.
     */
    private Stream getStream(ICEMediaStream mediaStream) {
        return fm.Global.tryCast(mediaStream.getDynamicValue(_streamKey), Stream.class);
    }

    /**
     * Prepares the server addresses, then starts one DNS lookup per address. complete runs once
     * all lookups have answered, or at once when there are no servers.
     */
    @Override
    void initializeInternal(final fm.SingleAction<Link> complete) {
        final Link link = this;
        Log.info("Link initializing with LAN/WAN support.");
        String[] serverAddresses = super.getServerAddresses();
        if (serverAddresses != null) {
            for (int i = 0; i < fm.ArrayExtensions.getLength(serverAddresses); i++) {
                String serverAddress = serverAddresses[i];
                // Anything from the first question mark on is cut off, so "name?query" becomes
                // "name" before parsing.
                int index = fm.StringExtensions.indexOf(serverAddress, "?");
                if (index > -1) {
                    serverAddresses[i] = fm.StringExtensions.substring(serverAddress, 0, index);
                }
            }
        }

        if (serverAddresses == null || (fm.ArrayExtensions.getLength(serverAddresses) == 0)) {
            // With no servers the agent gets an empty address array and complete runs
            // synchronously on this thread.
            _resolvesRemaining = 0;
            _resolvedServerAddresses = new TransportAddress[0];
            if (complete != null) {
                complete.invoke(this);
            }
        } else {
            // The count is set to the full number before any lookup starts, so an early answer
            // cannot take it to zero while other lookups have yet to be issued.
            _resolvesRemaining = fm.ArrayExtensions.getLength(serverAddresses);
            _resolvedServerAddresses = new TransportAddress[fm.ArrayExtensions.getLength(serverAddresses)];
            for (int i = 0; i < fm.ArrayExtensions.getLength(serverAddresses); i++) {
                String serverAddress = serverAddresses[i];

                String host = null;
                int port = 0;

                Holder<String> hostHolder = new Holder<String>(host);
                IntegerHolder portHolder = new IntegerHolder(port);

                boolean parsed = BaseConference.parseAddress(serverAddress, hostHolder, portHolder);
                host = hostHolder.getValue();
                port = portHolder.getValue();

                // An address that fails to parse still goes through a lookup with a null host and
                // port 0, and it is logged here.
                if (!parsed) {
                    host = null;
                    port = 0;
                    Log.errorFormat("Could not parse server address '{0}'.", new String[]{serverAddress});
                }

                // The state carries the slot index and the completion to the callback, which has
                // no other way to know which address it answers for.
                LinkInitializeState state = new LinkInitializeState();
                state.setComplete(complete);
                state.setHost(host);
                state.setPort(port);
                state.setIndex(i);

                Dns.resolve(host, new fm.DoubleAction<String[], Object>() {
                    public void invoke(String[] serverIPAddresses, Object stateObj) {
                        try {
                            link.dnsResolveCallback(serverIPAddresses, stateObj);
                        } catch (java.lang.Exception ex) {
                        }
                    }
                }, state);
            }
        }
    }

    /**
     * Forces a keep-alive to be sent all down the link.
     *
     */
    public void keepAlive()
            throws java.lang.Exception {
        // Requires that create or accept has already built the agent.
        _agent.keepAlive();
    }

    // Event handlers

    private void onAcceptInternalFailure(ICEAcceptFailureArgs e) throws java.lang.Exception {
        // An initiator has sent an offer and is accepting an answer; otherwise an offer is being
        // accepted. The agent is disconnected before failure runs. The final message joins both
        // texts, for example "Could not accept offer." followed by the agent's exception message,
        // with that exception kept as the cause.
        String message;
        if (_agent.getInitiator()) {
            message = "Could not accept answer.";
        } else {
            message = "Could not accept offer.";
        }
        _agent.disconnect(new ICEDisconnectArgs(message));
        fm.SingleAction<java.lang.Exception> dynamicValue = (fm.SingleAction<java.lang.Exception>) e.getDynamicValue("failure");
        e.unsetDynamicValue("success");
        e.unsetDynamicValue("failure");
        dynamicValue.invoke(new java.lang.Exception(fm.StringExtensions.format("{0} {1}", message, e.getException().getMessage()), e.getException()));
    }

    /**
     * Accept success carries no result, so the callback takes no arguments.
     */
    private void onAcceptInternalSuccess(ICEAcceptSuccessArgs e) {
        fm.EmptyAction dynamicValue = (fm.EmptyAction) e.getDynamicValue("success");
        e.unsetDynamicValue("success");
        e.unsetDynamicValue("failure");
        dynamicValue.invoke();
    }

    private void onAgentCandidate(ICEAgentCandidateArgs e) throws java.lang.Exception {
        // Hands the agent's candidate to the base link's candidate event.
        super.raiseCandidate(e.getCandidate());
    }

    /**
     * The reason is appended in parentheses when present, so a reason of "timeout" gives "Link
     * closed. (timeout)". The dead-stream and relay-failure flags come from the agent; the other
     * three flags are always false.
     */
    private void onAgentDown(ICEAgentDownArgs e) throws java.lang.Exception {
        String message = "Link closed.";
        if (!fm.StringExtensions.isNullOrEmpty(e.getReason())) {
            message = fm.StringExtensions.concat(message, " (", e.getReason(), ")");
        }
        super.raiseDown(new java.lang.Exception(message), e.getReason(), false, false, e.getDeadStreamDetected(), e.getRelayFailureDetected(), false);
    }

    private void onAgentInit(ICEAgentInitArgs e) throws java.lang.Exception {
        // Passes through whether the agent is the initiator.
        super.raiseInit(e.getInitiator());
    }

    /**
     * Lets the base link's handlers filter or reorder the local IP strings, then rebuilds the
     * agent's address list in the returned order by matching IP text. For example, if the agent
     * offers A, B and C and the handlers return C and A, the agent is left with C then A.
     */
    private void onAgentLocalAddresses(ICEAgentLocalAddressesArgs e) throws java.lang.Exception {
        ArrayList<ICELocalAddress> addresses = new ArrayList<ICELocalAddress>();
        fm.ArrayListExtensions.addRange(addresses, e.getLocalAddresses());

        String[] localAddresses = new String[fm.ArrayListExtensions.getCount(addresses)];
        for (int i = 0; i < fm.ArrayExtensions.getLength(localAddresses); i++) {
            localAddresses[i] = fm.ArrayListExtensions.getItem(addresses).get(i).getIPAddress();
        }

        localAddresses = super.raiseLocalAddresses(localAddresses);

        ICELocalAddress[] addressArray = new ICELocalAddress[fm.ArrayExtensions.getLength(localAddresses)];
        for (int i = 0; i < fm.ArrayExtensions.getLength(localAddresses); i++) {
            for (ICELocalAddress address : addresses) {
                if (fm.Global.equals(localAddresses[i], address.getIPAddress())) {
                    addressArray[i] = address;
                }
            }
        }

        // Writes the result back into the event args, which is how the agent receives the filtered
        // list.
        e.setLocalAddresses(addressArray);
    }

    private void onAgentReceiveRTCP(ICEAgentReceiveRTCPArgs e) throws java.lang.Exception {
        // The agent's events carry both a stream index and a media index; both are passed through
        // unchanged.
        doRaiseReceiveRTCP(e.getPackets(), e.getMediaStream(), e.getStreamIndex(), e.getMediaIndex());
    }

    private void onAgentReceiveRTP(ICEAgentReceiveRTPArgs e) throws java.lang.Exception {
        doRaiseReceiveRTP(e.getPacket(), e.getMediaStream(), e.getMediaFormat(), e.getStreamIndex(), e.getMediaIndex());
    }

    private void onAgentReceiveSCTP(ICEAgentReceiveSCTPArgs e) throws java.lang.Exception {
        doRaiseReceiveSCTP(e.getMessage(), e.getChannelIndex(), e.getMediaStream(), e.getStreamIndex(), e.getMediaIndex());
    }

    /**
     * Appends every certificate reported, repeats included; readers take copies under the same
     * lock.
     */
    private void onAgentRemoteCertificate(byte[] remoteCertificate) {

        synchronized (__remoteDtlsCertificatesLock) {
            __remoteDtlsCertificates.add(remoteCertificate);
        }
    }

    private void onAgentSendRTCP(ICEAgentSendRTCPArgs e) throws java.lang.Exception {
        doRaiseSendRTCP(e.getPackets(), e.getMediaStream(), e.getStreamIndex(), e.getMediaIndex());
    }

    private void onAgentUp(ICEAgentUpArgs e) throws java.lang.Exception {
        ArrayList<fm.icelink.Stream> streams = new ArrayList<fm.icelink.Stream>();
        // Disabled streams stand as null, so the negotiated streams keep the media index of the
        // configured streams that sends and receives look them up by.
        for (int i = 0; i < fm.ArrayExtensions.getLength(e.getMediaStreams()); i++) {
            ICEMediaStream mediaStream = e.getMediaStreams()[i];
            streams.add(mediaStream.getDisabled() ? null : fm.icelink.Stream.fromICEMediaStream(mediaStream));
        }
        // Stored before raiseUp so up handlers and later packet events can already read the
        // negotiated streams.
        __negotiatedStreams = streams.toArray(new fm.icelink.Stream[0]);

        super.raiseUp();
    }

    private void onCreateInternalFailure(ICECreateFailureArgs e) throws java.lang.Exception {
        String message;
        // An initiator creates an offer; otherwise an answer. As in onAcceptInternalFailure, the
        // agent is disconnected first and the agent's exception becomes the cause.
        if (_agent.getInitiator()) {
            message = "Could not create offer.";
        } else {
            message = "Could not create answer.";
        }
        _agent.disconnect(new ICEDisconnectArgs(message));
        fm.SingleAction<java.lang.Exception> dynamicValue = (fm.SingleAction<java.lang.Exception>) e.getDynamicValue("failure");
        e.unsetDynamicValue("success");
        e.unsetDynamicValue("failure");
        dynamicValue.invoke(new java.lang.Exception(fm.StringExtensions.format("{0} {1}", message, e.getException().getMessage()), e.getException()));
    }

    private void onCreateInternalSuccess(ICECreateSuccessArgs e) {
        // The created offer or answer is passed straight to the caller's success callback.
        fm.SingleAction<OfferAnswer> dynamicValue = (fm.SingleAction<OfferAnswer>) e.getDynamicValue("success");
        e.unsetDynamicValue("success");
        e.unsetDynamicValue("failure");
        dynamicValue.invoke(e.getOfferAnswer());
    }

    private void onDisconnectComplete(ICEDisconnectCompleteArgs e) {
        // Passes on the exception the agent reports for the disconnect.
        fm.SingleAction<java.lang.Exception> dynamicValue = (fm.SingleAction<java.lang.Exception>) e.getDynamicValue("complete");
        e.unsetDynamicValue("complete");
        dynamicValue.invoke(e.getException());
    }

    @Override
    int sendRTCPInternal(RTCPPacket[] packets, int mediaIndex) throws java.lang.Exception {
        // -1 signals that nothing could be sent because no agent exists yet; otherwise the agent's
        // own result is returned.
        if (_agent == null) {
            return -1;
        }
        return _agent.sendRTCP(packets, mediaIndex);
    }

    @Override
    int sendRTPInternal(RTPPacket packet, int payloadType, int mediaIndex) throws java.lang.Exception {
        if (_agent == null) {
            return -1;
        }
        // The agent takes the payload type as a byte; the cast keeps the low 8 bits, so 111 stays
        // 111 while 200 would become -56.
        return _agent.sendRTP(packet, (byte) payloadType, mediaIndex);
    }

    @Override
    void sendSCTPInternal(SendSCTPArgs sendArgs, int mediaIndex) throws java.lang.Exception {
        // Requires that create or accept has already built the agent.
        _agent.sendSCTP(sendArgs, mediaIndex);
    }

    /**
     * Stores the configured Stream on the ICE media stream under the stream key; getStream reads
     * it back when the agent reports traffic.
     */
    private void setStream(ICEMediaStream mediaStream, Stream stream) {
        mediaStream.setDynamicValue(_streamKey, stream);
    }
}
