/*
 * Manages one ICE media stream, RTP or SCTP, on top of one or two ICEComponent objects, which own
 * the sockets, candidates and encryptors. Streams are built from SDP by fromSDPMediaDescription or
 * by the constructor, and are written back out with toSDPMediaDescription. discoverCandidates
 * binds host sockets, gives them distinct local preferences, then starts STUN bind and TURN
 * allocate requests whose replies become more local candidates. Outbound RTP passes through
 * sendRTP and doSendRTP, which number, encrypt, buffer for NACK resends and count packets. Inbound
 * RTP and RTCP update statistics that validateReportPacket later writes into report blocks.
 * Component events reach this class only after setComponentCallbacks, and many setters push stream
 * settings down through updateComponentProps.
 */
package fm.icelink;

import fm.Action3;
import fm.Action4;
import fm.Action5;
import fm.ArrayExtensions;
import fm.ArrayListExtensions;
import fm.Binary;
import fm.BitAssistant;
import fm.BooleanHolder;
import fm.CallbackState;
import fm.DateExtensions;
import fm.DoubleAction;
import fm.Dynamic;
import fm.EmptyAction;
import fm.Global;
import fm.Guid;
import fm.HashMapExtensions;
import fm.Holder;
import fm.IntegerExtensions;
import fm.LockedRandomizer;
import fm.Log;
import fm.LongExtensions;
import fm.ManagedThread;
import fm.MathAssistant;
import fm.NetworkBuffer;
import fm.SingleAction;
import fm.UdpSocket;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Represents an ICE media stream.
 */
class ICEMediaStream extends Dynamic
{
    /**
     * Adds the specified media format to this stream.
     *
     * @param mediaFormat The media format to be added.
     */
    public void addMediaFormat(ICEMediaFormat mediaFormat)
    {
        this.__mediaFormats.add(mediaFormat);

        // Only the RTP component (index 0) gets the refreshed format list here. In a two-component
        // stream the RTCP component keeps its earlier list until a full updateComponentProps()
        // call pushes to every component.
        this.updateComponentProps(this.getRtpComponent());
    }

    /**
     * Scales each host candidate's local preference linearly from its adapter speed, so the
     * slowest adapter maps to 0 and the fastest to 65535, then moves duplicates until every value
     * is distinct. Example: speeds 100 and 1000 give a range of 900 and a scale of about 72.8, so
     * the two candidates get 0 and 65535. Candidates are handled in array order, so an earlier
     * candidate keeps a contested value and a later one moves.
     */
    private void assignLocalPreferencesToHostCandidates(ICEUdpHostCandidate[] hostCandidates) throws Exception
    {
        // get the adapter speed range
        long[] adapterSpeeds = new long[ArrayExtensions.getLength(hostCandidates)];
        // -1 marks "not yet seen". With an empty array both stay -1, the range is 0 and the later
        // loop has nothing to do.
        long minAdapterSpeed = -1;
        long maxAdapterSpeed = -1;
        for (int i = 0; i < ArrayExtensions.getLength(hostCandidates); i++)
        {
            long adapterSpeed = hostCandidates[i].getAdapterSpeed();
            adapterSpeeds[i] = adapterSpeed;
            if (minAdapterSpeed == -1 || adapterSpeed < minAdapterSpeed)
            {
                minAdapterSpeed = adapterSpeed;
            }
            if (maxAdapterSpeed == -1 || adapterSpeed > maxAdapterSpeed)
            {
                maxAdapterSpeed = adapterSpeed;
            }
        }

        // if the speeds vary, assign local preferences accordingly.
        // if the speeds are all the same, then all candidates will
        // get the maximum local preference of 65535.
        int maxPreference = 65535;
        // With one candidate, or with all speeds equal, the range is 0 and the scale stays 0. The
        // loop below reads a scale of 0 as "give every candidate 65535".
        long speedRange = maxAdapterSpeed - minAdapterSpeed;
        double preferenceScale = 0;
        if (speedRange > 0)
        {
            preferenceScale = ((double)maxPreference) / ((double)speedRange);
        }

        // Keep track of which local preferences have been assigned.
        HashMap<String, Object> dictionary = new HashMap<String, Object>();

        for (ICEUdpHostCandidate candidate : hostCandidates)
        {
            // Assign a local preference
            long adapterSpeed = candidate.getAdapterSpeed();
            long speedOffset = adapterSpeed - minAdapterSpeed;
            if (preferenceScale == 0)
            {
                candidate.setLocalPreference(maxPreference);
            }
            else
            {
                double scaledPreference = ((double)speedOffset) * preferenceScale;
                // The cast truncates. In the 0..900 example above, an offset of 450 gives 32767.5,
                // which is stored as 32767.
                candidate.setLocalPreference((int)scaledPreference);
            }

            // Ensure all local preferences are unique.
            boolean decrement = true;
            // Keys are preferences written as strings. A taken value makes the search step
            // downward until a free one appears, so three candidates with equal speeds end up with
            // 65535, 65534 and 65533.
            while (dictionary.containsKey(fm.IntegerExtensions.toString(candidate.getLocalPreference())))
            {
                // If the Local Preference reaches zero, flip the decrement value (i.e. change to increment)
                if (candidate.getLocalPreference() == 0)
                {
                    // The zero test runs before the step. An occupied 0 therefore switches this
                    // candidate's search to counting upward, moving to 1, 2 and so on, and no
                    // negative preference is ever assigned.
                    decrement = false;
                }
                int localPreference = candidate.getLocalPreference();
                if (decrement)
                {
                    localPreference -= 1;
                }
                else
                {
                    localPreference += 1;
                }
                candidate.setLocalPreference(localPreference);
            }
            // Records the final value so later candidates avoid it; the stored object is only a
            // presence marker.
            fm.HashMapExtensions.getItem(dictionary).put(fm.IntegerExtensions.toString(candidate.getLocalPreference()), new Object());
        }
    }

    /**
     * For RTP streams, sends an RTCP BYE first, while the components can still send. It then
     * closes every component and runs callbackState only after all of them have reported
     * completion (see closeComplete).
     */
    public void close(String reason, boolean peerClosed, CallbackState callbackState) throws Exception
    {
        if (fm.Global.equals(this.getProtocol(), StreamProtocol.Rtp))
        {
            this.sendBye(reason);
        }

        // The counter is set before any component is closed, so completions that arrive
        // synchronously inside the loop still count down from the full total.
        this._closeRemaining = ArrayExtensions.getLength(this.getComponents());

        for (ICEComponent component : this.getComponents())
        {
            final ICEMediaStream owner = this;
            component.close(reason, peerClosed, new CallbackState(
                new SingleAction<Object>() { public void invoke(Object state) {
                    try {
                        // Anything thrown by closeComplete, including an exception from the
                        // caller's own callback, is swallowed here.
                        owner.closeComplete(state);
                    } catch (Exception __ex) {}
                }},
                callbackState
            ));
        }
    }

    /**
     * Runs once per closed component. Only the call that brings the counter to zero goes on: with
     * two components, the first completion returns early and the second runs the caller's
     * CallbackState. The state argument is the callbackState given to close, and a null one is
     * skipped.
     */
    private void closeComplete(Object state)
    {
        synchronized(this._closeLock)
        {
            this._closeRemaining--;
            if (this._closeRemaining > 0)
            {
                return;
            }
        }

        if (state != null) {
                
                ((CallbackState)state).execute();
             
        }
    }

    /**
     * Binds one UDP socket to ipAddress:port and returns it through the holders, which stand in
     * for out parameters. With virtual adapters set, it creates a VirtualUdpSocket on the adapter
     * whose IP matches, and otherwise a real UdpSocket whose bind sets addressInUse. The holder
     * for the kind not used is set to null, so callers can tell which kind was made.
     */
    private void createSocket(boolean ipv6, String ipAddress, int port, Holder<UdpSocket> socket, Holder<VirtualUdpSocket> virtualSocket, BooleanHolder addressInUse) throws Exception
    {
        // if there are virtual adapters...
        if (this.getVirtualAdapters() != null)
        {
            // clear our real socket.
            socket.setValue(null);

            // find the virtual adapter matching the IP address.
            VirtualAdapter adapter = null;
            for (VirtualAdapter candidateAdapter : this.getVirtualAdapters())
            {
                if (fm.Global.equals(candidateAdapter.getIPAddress(), ipAddress))
                {
                    adapter = candidateAdapter;
                    break;
                }
            }
            if (adapter == null)
            {
                // Virtual mode never falls back to a real socket. An address with no matching
                // adapter makes gathering fail for that address, and discoverCandidates logs and
                // skips it.
                throw new Exception("Could not find matching virtual adapter.");
            }

            // Virtual sockets always report the address as free, so gatherHostCandidates keeps the
            // first port it draws unless bind throws.
            addressInUse.setValue(false);

            virtualSocket.setValue(new VirtualUdpSocket(adapter));
            virtualSocket.getValue().bind(ipAddress, port);
        }
        else
        {
            // clear our virtual socket.
            virtualSocket.setValue(null);

            socket.setValue( new UdpSocket(ipv6));
            // _maxQueuedPackets is package-visible and defaults to -1; it is handed to each real
            // socket as it stands.
            socket.getValue().setMaxQueuedPackets(this._maxQueuedPackets);
            socket.getValue().bind(ipAddress, port, addressInUse);
        }
    }

    /**
     * Stores the TURN credential arrays, gathers host candidates from every local address, assigns
     * preferences across the whole set and starts them. An address whose gathering throws is
     * logged and skipped, so one failing interface does not stop the others. If every address
     * fails, an empty array flows through and nothing is started.
     */
    public void discoverCandidates(ICELocalAddress[] localAddresses, String[] turnUsernames, String[] turnRealms, String[] turnPasswords) throws Exception
    {
        // startHostCandidates reads these arrays when it builds ICEServerAllocateArgs, so they
        // must be set before it runs.
        this._turnUsernames = turnUsernames;
        this._turnRealms = turnRealms;
        this._turnPasswords = turnPasswords;

        ArrayList<ICEUdpHostCandidate> gatheredCandidates = new ArrayList<ICEUdpHostCandidate>();
        for (ICELocalAddress localAddress : localAddresses)
        {
            try
            {
                ArrayListExtensions.addRange(gatheredCandidates, this.gatherHostCandidates(localAddress));
            }
            catch (Exception ex)
            {
                Log.warn(fm.StringExtensions.format("Could not gather host candidates from {0}.", localAddress.toString()), ex);
            }
        }
        ICEUdpHostCandidate[] hostCandidates = gatheredCandidates.toArray(new ICEUdpHostCandidate[0]);

        // Preferences are assigned across all addresses at once, so the speed range and the
        // uniqueness check span every interface rather than each one alone.
        this.assignLocalPreferencesToHostCandidates(hostCandidates);

        this.startHostCandidates(hostCandidates);
    }

    /**
     * Handles a successful TURN allocation. The server-reflexive and relayed candidates are each
     * added to the host candidate's component, and the local-candidate callback is raised for
     * each, unless an existing candidate shares its redundancy key. A server-reflexive address
     * already found by the STUN bind for the same host is therefore not announced a second time.
     */
    private void discoverCandidatesServerAllocateSuccess(ICEServerAllocateSuccessArgs e) throws Exception
    {
        ICEComponent component = this.fetchComponentById(e.getHostCandidate().getComponentId());
        if (!this.isRedundant(e.getServerReflexiveCandidate(), component))
        {
            component.addCandidate(e.getServerReflexiveCandidate(), this.getRole());
            this.raiseLocalCandidate(e.getServerReflexiveCandidate());
        }
        if (!this.isRedundant(e.getRelayedCandidate(), component))
        {
            component.addCandidate(e.getRelayedCandidate(), this.getRole());

            this.raiseLocalCandidate(e.getRelayedCandidate());
        }
    }

    /**
     * Handles a successful STUN bind, or the synthesized one for a configured public IP address,
     * by adding the server-reflexive candidate unless an equal one already exists.
     */
    private void discoverCandidatesServerBindSuccess(ICEServerBindSuccessArgs e) throws Exception
    {
        ICEComponent component = this.fetchComponentById(e.getHostCandidate().getComponentId());
        if (!this.isRedundant(e.getServerReflexiveCandidate(), component))
        {
            component.addCandidate(e.getServerReflexiveCandidate(), this.getRole());

            this.raiseLocalCandidate(e.getServerReflexiveCandidate());
        }
    }

    /**
     * Numbers, stamps, encrypts, buffers, counts and sends one RTP packet on component index 0.
     * Returns -1 when there is no component or encryptor yet or when encryption yields nothing.
     * Returns getSocketClosed() (-2) when sendRaw reports a closed socket, and otherwise the bytes
     * sent minus header overhead.
     */
    private int doSendRTP(RTPPacket rtpPacket) throws Exception
    {
        ICEComponent component = this.getRtpComponent();
        if (component != null)
        {
            Encryptor encryptor = component.getEncryptor();
            if (encryptor != null)
            {
                // A negative sequence number means the caller left numbering to the stream. The
                // counter starts at a random value chosen in the constructor and wraps after
                // 65535, so once 65535 is used the next packet gets 0.
                if (rtpPacket.getSequenceNumber() < 0)
                {
                    rtpPacket.setSequenceNumber(this._sendSequenceNumber);
                    this._sendSequenceNumber++;
                    if (this._sendSequenceNumber == 65536)
                    {
                        this._sendSequenceNumber = 0;
                    }
                }
                // An SSRC of 0 counts as unset and is replaced with this stream's own SSRC.
                if (rtpPacket.getSynchronizationSource() == 0)
                {
                    rtpPacket.setSynchronizationSource(this.getSynchronizationSource());
                }

                // The first packet sent fixes the reference pair (RTP timestamp, wall-clock ticks)
                // and the clock units per tick. validateSrPacket uses these to extrapolate RTP
                // timestamps for sender reports. Ticks here are 10000 per millisecond, so a 90000
                // Hz format gives 90000 / 1E07 = 0.009 RTP units per tick.
                if (this._firstSendRTPTimestamp == -1)
                {
                    ICEMediaFormat mediaFormat = this.getMediaFormatFromPayloadType(rtpPacket.getPayloadType());

                    this._firstSendRTPTimestamp = rtpPacket.getTimestamp();
                    this._firstSendTicks = fm.DateExtensions.getTicks(fm.DateExtensions.getUtcNow());
                    this._sendRTPCyclesPerTick = mediaFormat.getClockRate() / 1E07;
                }

                int packetCountDelta = 1;
                // The octet count uses the unencrypted payload length, as sender reports expect.
                // The byte counters below use the encrypted packet size instead.
                int octetCountDelta = ArrayExtensions.getLength(rtpPacket.getPayload());

                byte[] data = encryptor.encryptRTP(rtpPacket);
                if (data == null)
                {
                    return -1;
                }

                // Save the packet in case we get a NACK.
                this.writeSentPacket(data);

                // The buffered copy is the encrypted packet, so a NACK resend replays the exact
                // bytes without encrypting again. The byte counter wraps at 2^32: 4294967290 plus
                // a 10-byte packet becomes 4.
                long bytes = this.getBytesSentRTP() + ArrayExtensions.getLength(data);
                if (bytes >= 4294967296L)
                {
                    // Replicate 32-bit integer overflow.
                    bytes -= 4294967296L;
                }
                this.setBytesSentRTP(bytes);

                long packets = this.getPacketsSentRTP() + 1;
                if (packets >= 4294967296L)
                {
                    // Replicate 32-bit integer overflow.
                    packets -= 4294967296L;
                }
                this.setPacketsSentRTP(packets);

                // A sendRaw result of -1 is read as a closed socket and translated to -2, so
                // callers can tell it apart from the -1 "not sent" results above.
                int sendResult = component.sendRaw(data);
                if (sendResult == -1)
                {
                    return ICEMediaStream.getSocketClosed();
                }
                // Header overhead is subtracted so the result comes close to payload bytes. That
                // means 12 for the fixed RTP header, plus 10 for the suites with an 80-bit tag or
                // 4 for those with a 32-bit tag. Example: 172 bytes sent with
                // EncryptionMode.Default gives 172 - 12 - 10 = 150. Any other mode subtracts only
                // the 12.
                if (sendResult > 0)
                {
                    // Reduce the send result by our header sizes.
                    sendResult -= 12;

                    EncryptionMode encryptionMode = encryptor.getEncryptionMode();
                    if (fm.Global.equals(encryptionMode, EncryptionMode.Default) || fm.Global.equals(encryptionMode, EncryptionMode.NullStrong))
                    {
                        sendResult -= 10;
                    }
                    else if (fm.Global.equals(encryptionMode, EncryptionMode.Aes128Weak) || fm.Global.equals(encryptionMode, EncryptionMode.NullWeak))
                    {
                        sendResult -= 4;
                    }
                }

                // Cache the packet and octet count.
                synchronized (this._sentCountsLock)
                {
                    // These totals feed the packet-count and octet-count fields of sender reports.
                    // validateSrPacket reads them under the same lock, so the two values it sees
                    // always belong together.
                    long packetCount = this._sentPacketCount + packetCountDelta;
                    if (packetCount >= 4294967296L)
                    {
                        // Replicate 32-bit integer overflow.
                        packetCount -= 4294967296L;
                    }
                    this._sentPacketCount = packetCount;

                    long octetCount = this._sentOctetCount + octetCountDelta;
                    if (octetCount >= 4294967296L)
                    {
                        // Replicate 32-bit integer overflow.
                        octetCount -= 4294967296L;
                    }
                    this._sentOctetCount = octetCount;
                }

                // Periodic RTCP reports ride on RTP traffic; this class has no separate report
                // timer.
                this.sendReportIfNeeded();

                return sendResult;
            }
        }
        return -1;
    }

    /**
     * Component IDs are 1-based and the array is 0-based, so ID 1 is index 0 and ID 2 is index 1.
     * An ID beyond the array length throws ArrayIndexOutOfBoundsException.
     */
    ICEComponent fetchComponentById(int componentId)
    {
        return this.getComponents()[componentId - 1];
    }

    /**
     * Creates a local description of the stream from an SDP media description.
     *
     * @param mediaDescription The media description used as an offer.
     * @param message The SDP message containing the session attributes.
     * @param serverAddresses The list of TURN and STUN servers.
     * @param index The index of the media description.
     * @param sendNackBufferLength The number of outbound RTP packets to hold in a buffer in case the client requests them.
     */
    public static ICEMediaStream fromSDPMediaDescription(SDPMediaDescription mediaDescription, SDPMessage message, TransportAddress[] serverAddresses, int index, int sendNackBufferLength) throws Exception
    {
        // Prepare to store properties.
        ArrayList<SDPRtpMapAttribute> remoteRtpMapAttributes = new ArrayList<SDPRtpMapAttribute>();
        // Crypto attributes collect from both the session and the media level, so every offered
        // suite is kept. Single-valued attributes such as the fingerprint, ufrag or setup keep
        // only the last one read.
        ArrayList<SDPCryptoAttribute> cryptoAttributes = new ArrayList<SDPCryptoAttribute>();

        SDPFingerprintAttribute fingerprintAttribute = null;
        SDPIceUfragAttribute iceUfragAttribute = null;
        SDPIcePasswordAttribute icePasswordAttribute = null;
        SDPSetupAttribute setupAttribute = null;
        SDPRtcpMuxAttribute rtcpMuxAttribute = null;
        SDPSctpMapAttribute sctpMapAttribute = null;
        SDPSctpMaxMessageSizeAttribute sctpMaxMessageSizeAttribute = null;
        SDPSsrcAttribute cnameSsrcAttribute = null;

         // Stays send-receive when neither level carries a direction attribute. When several
         // appear, the last one read wins, media level included.
         Direction direction = Direction.SendReceive;

        
        // Extract properties from the session attributes.
        for (SDPAttribute attribute : message.getSessionAttributes())
        {
            if (attribute instanceof SDPCryptoAttribute)
            {
                cryptoAttributes.add((SDPCryptoAttribute)attribute);
            }

            else if (attribute instanceof SDPFingerprintAttribute)
            {
                fingerprintAttribute = (SDPFingerprintAttribute)attribute;
            }

            else if (attribute instanceof SDPIceUfragAttribute)
            {
                iceUfragAttribute = (SDPIceUfragAttribute)attribute;
            }

            else if (attribute instanceof SDPIcePasswordAttribute)
            {
                icePasswordAttribute = (SDPIcePasswordAttribute)attribute;
            }

            else if (attribute instanceof SDPSetupAttribute)
            {
                setupAttribute = (SDPSetupAttribute)attribute;
            }

             else if (attribute instanceof SDPSendReceiveAttribute)
             {
                 direction = Direction.SendReceive;
             }
             else if (attribute instanceof SDPSendOnlyAttribute)
             {
                 direction = Direction.SendOnly;
             }
             else if (attribute instanceof SDPReceiveOnlyAttribute)
             {
                 direction = Direction.ReceiveOnly;
             }
             else if (attribute instanceof SDPInactiveAttribute)
             {
                 direction = Direction.Inactive;
             }
        }

        // Override session properties with more specific media properties.
        for (SDPAttribute attribute : mediaDescription.getMediaAttributes())
        {
            // rtcp-mux, sctpmap, max-message-size and ssrc are read only at media level;
            // session-level copies of them are ignored.
            if (attribute instanceof SDPRtpMapAttribute)
            {
                remoteRtpMapAttributes.add((SDPRtpMapAttribute)attribute);
            }

            else if (attribute instanceof SDPCryptoAttribute)
            {
                cryptoAttributes.add((SDPCryptoAttribute)attribute);
            }

            else if (attribute instanceof SDPFingerprintAttribute)
            {
                fingerprintAttribute = (SDPFingerprintAttribute)attribute;
            }

            else if (attribute instanceof SDPIceUfragAttribute)
            {
                iceUfragAttribute = (SDPIceUfragAttribute)attribute;
            }

            else if (attribute instanceof SDPIcePasswordAttribute)
            {
                icePasswordAttribute = (SDPIcePasswordAttribute)attribute;
            }

            else if (attribute instanceof SDPSetupAttribute)
            {
                setupAttribute = (SDPSetupAttribute)attribute;
            }

            else if (attribute instanceof SDPRtcpMuxAttribute)
            {
                rtcpMuxAttribute = (SDPRtcpMuxAttribute)attribute;
            }

            else if (attribute instanceof SDPSendReceiveAttribute)
            {
                direction = Direction.SendReceive;
            }
            else if (attribute instanceof SDPSendOnlyAttribute)
            {
                direction = Direction.SendOnly;
            }
            else if (attribute instanceof SDPReceiveOnlyAttribute)
            {
                direction = Direction.ReceiveOnly;
            }
            else if (attribute instanceof SDPInactiveAttribute)
            {
                direction = Direction.Inactive;
            }

               else if (attribute instanceof SDPSctpPortAttribute)
            {
                // SCTP port is taken from the sctp-map attribute.
            }

            else if (attribute instanceof SDPSctpMaxMessageSizeAttribute)
            {
                sctpMaxMessageSizeAttribute = (SDPSctpMaxMessageSizeAttribute)attribute;
            }

            else if (attribute instanceof SDPSctpMapAttribute)
            {
                sctpMapAttribute = (SDPSctpMapAttribute)attribute;
            }

            else if (attribute instanceof SDPSsrcAttribute)
            {
                SDPSsrcAttribute ssrcAttribute = (SDPSsrcAttribute)attribute;
                // Only an ssrc attribute named cname is kept, and it later supplies both the
                // stream's SSRC and its CNAME.
                if (fm.Global.equals(ssrcAttribute.getAttributeName(), "cname"))
                {
                    cnameSsrcAttribute = ssrcAttribute;
                }
            }
        }

        // Prepare to build the stream.
        String sdpMediaType = mediaDescription.getMedia().getMediaType();
        ICEMediaFormat[] mediaFormats = null;
        // A transport protocol containing the text SCTP selects the SCTP protocol; anything else
        // is treated as RTP.
        StreamProtocol protocol = fm.StringExtensions.indexOf(mediaDescription.getMedia().getTransportProtocol(), "SCTP") >= 0 ? StreamProtocol.Sctp : StreamProtocol.Rtp;
        String sctpProtocol = "icelink";
        // 65535 is both the channel count passed to the constructor and the limit that the remote
        // sctpmap stream count is checked against below.
        int maxInboundStreams = 65535;

          // Merge the information from the media attributes.
        if (fm.Global.equals(protocol, StreamProtocol.Sctp))
        {
            // Configure according to the sctp-map attribute.
            if (sctpMapAttribute != null)
            {
                sctpProtocol = sctpMapAttribute.getSctpProtocol();
            }

            // SCTP streams carry no RTP payload formats, so the format list is empty.
            mediaFormats = new ICEMediaFormat[0];
        }
        else
        {
            // Configure according to the rtpmap attributes.
            mediaFormats = new ICEMediaFormat[ArrayListExtensions.getCount(remoteRtpMapAttributes)];
            for (int i = 0; i < ArrayListExtensions.getCount(remoteRtpMapAttributes); i++)
            {
                SDPRtpMapAttribute remoteRtpMapAttribute = ArrayListExtensions.getItem(remoteRtpMapAttributes).get(i);

                // Formats are built from the rtpmap attributes in the order they appeared. A
                // payload type listed on the media line without an rtpmap gets no format.
                mediaFormats[i] = new ICEMediaFormat(remoteRtpMapAttribute.getPayloadType(), remoteRtpMapAttribute.getEncodingName(), remoteRtpMapAttribute.getClockRate(), remoteRtpMapAttribute.getEncodingParameters());
            }
        }

        // Configure encryption modes according the the crypto attributes as well as the DTLS fingerprint attribute.
        ArrayList<EncryptionMode> encryptionModes = new ArrayList<EncryptionMode>();
        // A fingerprint attribute at either level is what marks the stream as using DTLS.
        boolean useDtls = fingerprintAttribute != null;
        for (SDPCryptoAttribute attribute : cryptoAttributes)
        {
            // Each recognized crypto suite maps to one encryption mode, in attribute order.
            // Unrecognized suites are skipped without error.
            if (fm.Global.equals(attribute.getCryptoSuite(), SDPCryptoSuite.getAESCM128HMACSHA180()))
            {
                encryptionModes.add(EncryptionMode.Default);
            }
            else if (fm.Global.equals(attribute.getCryptoSuite(), SDPCryptoSuite.getAESCM128HMACSHA132()))
            {
                encryptionModes.add(EncryptionMode.Aes128Weak);
            }
            else if (fm.Global.equals(attribute.getCryptoSuite(), SDPCryptoSuite.getNULLHMACSHA180()))
            {
                encryptionModes.add(EncryptionMode.NullStrong);
            }
            else if (fm.Global.equals(attribute.getCryptoSuite(), SDPCryptoSuite.getNULLHMACSHA132()))
            {
                encryptionModes.add(EncryptionMode.NullWeak);
            }
        }

        // If no other encryption mode was found but we are not using DTLS, then signal that encryption is not needed.
        if (ArrayListExtensions.getCount(encryptionModes) == 0 && !useDtls)
        {
            // Null is chosen only when there is neither crypto nor a fingerprint. With a
            // fingerprint and no crypto the list stays empty, and the constructor later adds
            // Default.
            encryptionModes.add(EncryptionMode.Null);
        }

        // Determine the encryption role.
        EncryptionRole encryptionRole = EncryptionRole.Default;
        if (setupAttribute != null)
        {
            // active and passive map directly. actpass, or any other value, leaves the role at
            // Default.
            if (fm.Global.equals(setupAttribute.getSetup(), SDPSetup.getActive()))
            {
                encryptionRole = EncryptionRole.Active;
            }
            else if (fm.Global.equals(setupAttribute.getSetup(), SDPSetup.getPassive()))
            {
                encryptionRole = EncryptionRole.Passive;
            }
        }

        // Assign defaults.
        RtpMode rtpMode = RtpMode.Extended; // This is a local override.
        // These values stand when the SDP lacks the matching attributes, for example SCTP port
        // 5000 without an sctpmap, and a maximum message size of 65536 bytes.
        boolean multiplexRtpRtcp = false;
        int sctpPort = 5000;
        long sctpMaxMessageSize = 65536L;

        if (fm.Global.equals(protocol, StreamProtocol.Sctp))
        {
            // Configure from the SCTP port and maximum message size.
            if (sctpMapAttribute != null)
            {
                sctpPort = sctpMapAttribute.getPort();

                // A larger remote stream count is only logged; setup carries on with 65535.
                if (maxInboundStreams < sctpMapAttribute.getStreams())
                {
                    Log.warn(fm.StringExtensions.format("Remote client requests {0} inbound streams, while this client is setup to accept {1} streams.", sctpMapAttribute.getStreams(), maxInboundStreams));
                }
            }
            if (sctpMaxMessageSizeAttribute != null)
            {
                sctpMaxMessageSize = sctpMaxMessageSizeAttribute.getMaxMessageSize();
            }
        }
        else
        {
            // Determine whether RTP and RTCP are multiplexed on a single port.
            multiplexRtpRtcp = rtcpMuxAttribute != null;

            // The RTP mode parsed from the transport protocol is not applied; the local override is kept.
            SDPRtpAvpMedia.toRtpMode(mediaDescription.getMedia().getTransportProtocol());
        }

        // Determine the synchronization source.
        long synchronizationSource = 0;
        if (cnameSsrcAttribute != null)
        {
            // A value of 0 left here makes the constructor generate a random SSRC.
            synchronizationSource = cnameSsrcAttribute.getSynchronizationSource();
        }

        // Build the stream configuration.
        ICEMediaStream iceMediaStream = new ICEMediaStream(serverAddresses, mediaFormats, sdpMediaType, protocol, rtpMode, direction, encryptionModes.toArray(new EncryptionMode[0]), encryptionRole, useDtls, multiplexRtpRtcp, sctpProtocol, maxInboundStreams, sctpPort, sctpMaxMessageSize, synchronizationSource, index, sendNackBufferLength);

        // Replaces the constructor's empty list with the parsed attributes, so getCryptoAttributes
        // and initializeEncryption(ICEMediaStream) see the keys from the SDP.
        iceMediaStream.setCryptoAttributes(cryptoAttributes);

        // Configure the fingerprint attribute.
        if (fingerprintAttribute != null)
        {
            // The parsed fingerprint is stored through the local-fingerprint fields.
            // getFingerprintAttribute and toSDPMediaDescription read it back from there.
            iceMediaStream.setFingerprintAttribute(fingerprintAttribute);
        }

        // Disable the stream if specified.
        if (mediaDescription.getMedia().getTransportPort() == 0)
        {
            // A media line with port 0 marks the stream disabled, and toSDPMediaDescription writes
            // port 0 again for disabled streams.
            iceMediaStream.setDisabled(true);
        }

        // Configure the CNAME.
        if (cnameSsrcAttribute != null)
        {
            iceMediaStream.setCname(cnameSsrcAttribute.getAttributeValue());
        }

        // Configure the ice-ufrag.
        if (iceUfragAttribute != null)
        {
            // ufrag and password are set only when present; without these attributes they stay
            // null.
            iceMediaStream.setUsername(iceUfragAttribute.getUfrag());
        }

        // Configure the ice-pwd.
        if (icePasswordAttribute != null)
        {
            iceMediaStream.setPassword(icePasswordAttribute.getPassword());
        }

        return iceMediaStream;
    }

    /**
     * Creates a local description of the streams from SDP media descriptions.
     *
     * @param mediaDescriptions The media descriptions used as an offer.
     * @param serverAddresses The list of TURN and STUN servers.
     */
    public static ICEMediaStream[] fromSDPMediaDescriptions(SDPMediaDescription[] mediaDescriptions, SDPMessage sdpMessage, TransportAddress[] serverAddresses) throws Exception
    {
        // Prepare to store streams.
        int index = 0;
        // Each stream's index is its position in the array, starting at 0. The NACK buffer length
        // passed is 0, and the constructor keeps it because it replaces only negative lengths with
        // 100.
        ArrayList<ICEMediaStream> iceMediaStreams = new ArrayList<ICEMediaStream>();

        // Convert each media description to a stream.
        for (SDPMediaDescription mediaDescription : mediaDescriptions)
        {
            iceMediaStreams.add(fromSDPMediaDescription(mediaDescription, sdpMessage, serverAddresses, index++, 0));
        }

        return iceMediaStreams.toArray(new ICEMediaStream[0]);
    }

    /**
     * Binds sockets for one local address on random even ports from the _portMin.._portMax range
     * until one succeeds. For a multiplexed or SCTP stream it returns one host candidate.
     * Otherwise it returns two: RTP on the even port and RTCP on the next odd one. Failed ports
     * are remembered as strings so they are not drawn again, and the method throws once every even
     * port in the range has failed.
     */
    private ICEUdpHostCandidate[] gatherHostCandidates(ICELocalAddress localAddress) throws Exception
    {
        ArrayList<ICEUdpHostCandidate> candidates = new ArrayList<ICEUdpHostCandidate>();

        // prepare to allocate ports.
        int port = 0;
        UdpSocket socket = null;
        VirtualUdpSocket virtualSocket = null;
        boolean addressInUse = true;
        ArrayList<String> usedPorts = new ArrayList<String>();
        // The socket family follows the type of the local address.
        boolean ipv6 = fm.Global.equals(LocalNetwork.getAddressType(localAddress.getIPAddress()), AddressType.IPv6);

        // keep trying random even ports until one can be bound
        while (addressInUse)
        {
            // allocate an even port.
            port = LockedRandomizer.next(this._portMin / 2, (this._portMax / 2) + 1) * 2;

            // if the port is in use...
            if (usedPorts.contains(fm.IntegerExtensions.toString(port)))
            {
                // then we're guaranteed the port is in use.
            }
            else
            {
                // bind the socket.
                Holder<UdpSocket> socketHolder = new Holder<UdpSocket>(socket);
                Holder<VirtualUdpSocket> virtualSocketHolder = new Holder<VirtualUdpSocket>(virtualSocket);
                BooleanHolder addressInUseHolder = new BooleanHolder(addressInUse);
                // The holders carry the previous socket values in and the new ones out.
                // createSocket sets the kind not used to null and writes addressInUse.
                this.createSocket(ipv6, localAddress.getIPAddress(), port, socketHolder, virtualSocketHolder, addressInUseHolder);
                socket = (socketHolder).getValue();
                virtualSocket = (virtualSocketHolder).getValue();
                // A false value ends the loop after this pass, unless the RTCP port below fails
                // and sets it back to true.
                addressInUse = (addressInUseHolder).getValue();

                // if we were not able to bind the socket...
                if (addressInUse)
                {
                    // then the port is in use.
                    usedPorts.add(fm.IntegerExtensions.toString(port));
                }

                // otherwise...
                else
                {
                    // if RTP and RTCP are multiplexed or the stream is SCTP...
                    if (this.getMultiplexRtpRtcp() || fm.Global.equals(this.getProtocol(), StreamProtocol.Sctp))
                    {
                        // add a single host candidate.
                        candidates.add(new ICEUdpHostCandidate(socket, virtualSocket, this.getComponents()[0].getId(), this.getComponents()[0].getSdpMediaType(), this.getComponents()[0].getMediaStreamIndex(), localAddress.getAdapterSpeed(), localAddress.getMask(), this.getProtocol()));
                    }

                    // otherwise...
                    else
                    {
                        // acquire the next port to support RTCP.
                        UdpSocket rtcpSocket = null;
                        VirtualUdpSocket virtualRtcpSocket = null;
                        Holder<UdpSocket> rtcpSocketHolder = new Holder<UdpSocket>(rtcpSocket);
                        Holder<VirtualUdpSocket> virtualRtcpSocketHolder = new Holder<VirtualUdpSocket>(virtualRtcpSocket);
                        BooleanHolder addressInUseRtcp = new BooleanHolder(addressInUse);
                        // RTCP takes port + 1, so RTP on 10000 pairs with RTCP on 10001. Odd ports
                        // are never drawn directly.
                        this.createSocket(ipv6, localAddress.getIPAddress(), port + 1, rtcpSocketHolder, virtualRtcpSocketHolder, addressInUseRtcp);
                        rtcpSocket = (rtcpSocketHolder).getValue();
                        virtualRtcpSocket = (virtualRtcpSocketHolder).getValue();
                        addressInUse = (addressInUseRtcp).getValue();

                        // if the adjacent port is in use...
                        if (addressInUse)
                        {
                            // the pair can't be had, so the port counts as used.
                            usedPorts.add(fm.IntegerExtensions.toString(port));

                            // close the socket.
                            if (socket != null)
                            {
                                // The even-port socket already bound is released before the next
                                // draw, so a half-made pair holds no port. addressInUse is true
                                // again, so the loop draws another port.
                                socket.close();
                                socket = null;
                            }
                            if (virtualSocket != null)
                            {
                                virtualSocket.close();
                                virtualSocket = null;
                            }
                        }

                        // otherwise...
                        else
                        {
                            // add two host candidates.
                            candidates.add(new ICEUdpHostCandidate(
                                socket,
                                virtualSocket,
                                this.getComponents()[0].getId(),
                                this.getComponents()[0].getSdpMediaType(),
                                this.getComponents()[0].getMediaStreamIndex(),
                                localAddress.getAdapterSpeed(),
                                localAddress.getMask(),
                                this.getProtocol()));

                            // The second candidate belongs to component ID 2. That component
                            // exists exactly when the stream is neither multiplexed nor SCTP, the
                            // same test used above.
                            candidates.add(new ICEUdpHostCandidate(
                                rtcpSocket,
                                virtualRtcpSocket,
                                this.getComponents()[1].getId(),
                                this.getComponents()[1].getSdpMediaType(),
                                this.getComponents()[1].getMediaStreamIndex(),
                                localAddress.getAdapterSpeed(),
                                localAddress.getMask(),
                                this.getProtocol()));
                        }
                    }
                }
            }

            // make sure we haven't run out of ports: the even ports drawn above number
            // portMax / 2 - portMin / 2 + 1.
            if (ArrayListExtensions.getCount(usedPorts) == (this._portMax / 2) - (this._portMin / 2) + 1)
            {
                // Example: _portMin 10000 and _portMax 10010 give halves 5000 and 5005, so six
                // even ports can be drawn. The exception fires once six distinct ports have
                // failed. Successful binds never enter usedPorts, so only failures count toward
                // this limit.
                throw new Exception("All ports are in use.");
            }
        }

        // A successful pass always ends the loop, so the returned array holds one or two
        // candidates.
        return candidates.toArray(new ICEUdpHostCandidate[0]);
    }

    long getBytesReceivedRTCP()
    {
        // RTCP receive counts come from the RTCP component, which is component index 0 when there
        // is only one.
        return this.getRtcpComponent().getBytesReceivedRTCP();
    }

    long getBytesReceivedRTP()
    {
        // Receive counters live in the components, while send counters are kept by this stream in
        // doSendRTP and sendRTCP.
        return this.getRtpComponent().getBytesReceivedRTP();
    }

    long getBytesSentRTCP()
    {
        return this._bytesSentRTCP;
    }

    long getBytesSentRTP()
    {
        return this._bytesSentRTP;
    }

    String getCname()
    {
        return this.__cname;
    }

    public boolean getCompleted()
    {
        return this._completed;
    }

    ICEComponent[] getComponents()
    {
        return this._components;
    }

    public SDPCryptoAttribute[] getCryptoAttributes()
    {
        // Returns a fresh array, so a caller may iterate it while the list changes;
        // removeEncryptionMode relies on this.
        return this.__cryptoAttributes.toArray(new SDPCryptoAttribute[0]);
    }

    int getDeadStreamTimeout()
    {
        return this.__deadStreamTimeout;
    }

    Direction getDirection()
    {
        return this._direction;
    }

    boolean getDisableAutomaticReports()
    {
        return this._disableAutomaticReports;
    }

    /**
     * In this class the flag only changes the port that toSDPMediaDescription writes.
     */
    public boolean getDisabled()
    {
        return this._disabled;
    }

    boolean getDisableKeepAliveThread()
    {
        return this.__disableKeepAliveThread;
    }

    Certificate getDtlsCertificate()
    {
        return this._dtlsCertificate;
    }

    CipherSuite[] getDtlsCipherSuites()
    {
        return this._dtlsCipherSuites;
    }

    ProtocolVersion getDtlsClientVersion()
    {
        return this._dtlsClientVersion;
    }

    String getDtlsLocalFingerprint()
    {
        return this.__dtlsLocalFingerprint;
    }

    String getDtlsLocalFingerprintAlgorithm()
    {
        return this.__dtlsLocalFingerprintAlgorithm;
    }

    String getDtlsRemoteFingerprint()
    {
        return this.__dtlsRemoteFingerprint;
    }

    String getDtlsRemoteFingerprintAlgorithm()
    {
        return this.__dtlsRemoteFingerprintAlgorithm;
    }

    ProtocolVersion getDtlsServerMaxVersion()
    {
        return this._dtlsServerMaxVersion;
    }

    ProtocolVersion getDtlsServerMinVersion()
    {
        return this._dtlsServerMinVersion;
    }

    public EncryptionMode[] getEncryptionModes()
    {
        return this.__encryptionModes.toArray(new EncryptionMode[0]);
    }

    public EncryptionRole getEncryptionRole()
    {
        return this._encryptionRole;
    }

    /**
     * Generates a new SDP fingerprint attribute from the local certificate.
     */
    public SDPFingerprintAttribute getFingerprintAttribute()
    {
        // Both the algorithm and the fingerprint must be set, either by initializeEncryption(true)
        // or from a fingerprint parsed in fromSDPMediaDescription. Otherwise the result is null,
        // which toSDPMediaDescription reads as "no DTLS".
        if (this.getDtlsLocalFingerprintAlgorithm() != null && this.getDtlsLocalFingerprint() != null)
        {
            return new SDPFingerprintAttribute(this.getDtlsLocalFingerprintAlgorithm(), this.getDtlsLocalFingerprint());
        }

        return null;
    }

    int getInboundPacketsLostRTP()
    {
        return this._inboundPacketsLostRTP;
    }

    /**
     * The index of this stream in SDP.
     */
    int getIndex()
    {
        return this.__index;
    }

    int getKeepAliveInterval()
    {
        return this.__keepAliveInterval;
    }

    /**
     * Scans a copy of the format list in order; the first format with a matching payload type
     * wins. null means the payload type was not negotiated.
     */
    private ICEMediaFormat getMediaFormatFromPayloadType(byte payloadType)
    {
        for (ICEMediaFormat mediaFormat : this.getMediaFormats())
        {
            if (mediaFormat.getRtpPayloadType() == payloadType)
            {
                return mediaFormat;
            }
        }

        return null;
    }

    /**
     * The media formats supported by this stream.
     */
    public ICEMediaFormat[] getMediaFormats()
    {
        return this.__mediaFormats.toArray(new ICEMediaFormat[0]);
    }

    boolean getMultiplexRtpRtcp()
    {
        return this._multiplexRtpRtcp;
    }

    public boolean getOfferDtls()
    {
        return this._offerDtls;
    }

    SingleAction<ICEMediaStream> getOnDeadStream()
    {
        return this._onDeadStream;
    }

    EmptyAction getOnDTLSFinished()
    {
        return this._onDTLSFinished;
    }

    SingleAction<byte[]> getOnDTLSRemoteCertificate()
    {
        return this._onDTLSRemoteCertificate;
    }

    SingleAction<ICECandidate> getOnLocalCandidate()
    {
        return this._onLocalCandidate;
    }

    SingleAction<String> getOnPeerClose()
    {
        return this._onPeerClose;
    }

    SingleAction<ICEMediaStream> getOnRelayFailure()
    {
        return this._onRelayFailure;
    }

    Action4<RTCPPacket[], ICECandidate, TransportAddress, ICEMediaStream> getOnRTCPPackets()
    {
        return this._onRTCPPackets;
    }

    Action5<RTPPacket, ICECandidate, TransportAddress, ICEMediaFormat, ICEMediaStream> getOnRTPPacket()
    {
        return this._onRTPPacket;
    }

    EmptyAction getOnSCTPFinished()
    {
        return this._onSCTPFinished;
    }

    Action3<SCTPMessage, Integer, ICEMediaStream> getOnSCTPMessage()
    {
        return this._onSCTPMessage;
    }

    DoubleAction<RTCPPacket[], ICEMediaStream> getOnSendRTCPPackets()
    {
        return this._onSendRTCPPackets;
    }

    Action4<STUNMessage, ICECandidate, TransportAddress, Boolean> getOnSTUNRequest()
    {
        return this._onSTUNRequest;
    }

    int getOutboundPacketsLostRTP()
    {
        return this._outboundPacketsLostRTP;
    }

    long getPacketsReceivedRTCP()
    {
        return this.getRtcpComponent().getPacketsReceivedRTCP();
    }

    long getPacketsReceivedRTP()
    {
        return this.getRtpComponent().getPacketsReceivedRTP();
    }

    long getPacketsSentRTCP()
    {
        return this._packetsSentRTCP;
    }

    long getPacketsSentRTP()
    {
        return this._packetsSentRTP;
    }

    String getPassword()
    {
        return this.__password;
    }

    String getPeerCname()
    {
        return this.__peerCname;
    }

    String getPeerPassword()
    {
        return this.__peerPassword;
    }

    String getPeerUsername()
    {
        return this.__peerUsername;
    }

    StreamProtocol getProtocol()
    {
        return this.__protocol;
    }

    String[] getPublicIPAddresses()
    {
        return this._publicIPAddresses;
    }

    /**
     * Extends a 16-bit RTP sequence number to a wider index, ROC * 65536 + sequence, by tracking
     * the highest number seen and a rollover counter (ROC). A jump of more than half the number
     * space (32768) counts as a wrap. A forward wrap raises the ROC, while a very late packet from
     * before a wrap uses ROC - 1 and leaves the stored state as it is.
     */
    private long getReceivedPacketIndex(int sequenceNumber)
    {
        // Check if this is the first packet received.
        if (this._receivedHighestSequenceNumber == -1)
        {
            // Set the initial sequence number.
            this._receivedHighestSequenceNumber = sequenceNumber;

            // Use the sequence number as the index.
            return sequenceNumber;
        }

        // Declare the ROC to use in the index returned.
        long receivedROCT;

        // Check whether we've most likely wrapped.
        if (this._receivedHighestSequenceNumber < 32768)
        {
            // For the sequence number to be considered in this range, it must have come before the sequence number that most likely caused wrapping.
            if (sequenceNumber - this._receivedHighestSequenceNumber > 32768)
            {
                // Example: the highest is 10 just after a wrap and packet 65530 arrives. Since
                // 65530 - 10 > 32768, it is a late packet from the previous cycle and gets the
                // previous ROC, while the stored highest and ROC stay unchanged.
                receivedROCT = (this._receivedROC - 1) % 4294967296L;
            }
            else
            {
                // Use the current ROC.
                receivedROCT = this._receivedROC;

                // Store this sequence number since it's just behind the number that potentially caused wrapping.
                this._receivedHighestSequenceNumber = MathAssistant.max(this._receivedHighestSequenceNumber, sequenceNumber);
            }
        }
        else
        {
            // Example: the highest is 65530 and packet 5 arrives. Since 65530 - 32768 = 32762 > 5,
            // the numbers wrapped, so the ROC rises by one and 5 becomes the new highest.
            if (this._receivedHighestSequenceNumber - 32768 > sequenceNumber)
            {
                receivedROCT = (this._receivedROC + 1) % 4294967296L;

                // Store the sequence number we suspect caused wrapping.
                this._receivedHighestSequenceNumber = sequenceNumber;

                // Record the ROC.
                this._receivedROC = receivedROCT;
            }
            else
            {
                receivedROCT = this._receivedROC;

                // Store this sequence number since it's just behind the number that potentially caused wrapping.
                this._receivedHighestSequenceNumber = MathAssistant.max(this._receivedHighestSequenceNumber, sequenceNumber);
            }
        }

        // Return the full sequence number.
        return (receivedROCT * 65536) + sequenceNumber;
    }

    /**
     * Builds a receiver report for receive-only streams and a sender report otherwise. It adds one
     * empty report block only once some RTP has been received. validateReportPacket fills the
     * block's values when sendRTCP validates the packet, so the report is complete only after
     * passing through sendRTCP.
     */
    private RTCPReportPacket getReport()
    {
        RTCPReportPacket report = null;
        if (fm.Global.equals(this.getDirection(), Direction.ReceiveOnly))
        {
            // Compose a receiver report.
            Log.debug("Generating RTCP receiver report.");
            report = new RTCPRrPacket();
        }
        else
        {
            // Compose a sender report.
            Log.debug("Generating RTCP sender report.");
            report = new RTCPSrPacket();
        }

        if (this._maxReceivedPacketIndex > -1)
        {
            // Include report blocks.
            report.setReportBlocks(new RTCPReportBlock[] { new RTCPReportBlock() });
        }

        return report;
    }

    ICEAgentRole getRole()
    {
        return this.__role;
    }

    double getRoundTripTime()
    {
        return this._roundTripTime;
    }

    private ICEComponent getRtcpComponent()
    {
        // With one component (multiplexed RTP/RTCP or SCTP), RTCP shares index 0. With two, RTCP
        // uses index 1, which is ID 2.
        return ArrayExtensions.getLength(this.getComponents()) == 1 ? this.getComponents()[0] : this.getComponents()[1];
    }

    private ICEComponent getRtpComponent()
    {
        // RTP always uses the first component, ID 1, whether or not RTCP is multiplexed onto it.
        return this.getComponents()[0];
    }

    RtpMode getRtpMode()
    {
        return this._rtpMode;
    }

    int getSctpChannelCount()
    {
        return this.__sctpChannelCount;
    }

    /**
     * An SCTP stream is always built with exactly one component, so this is index 0.
     */
    private ICEComponent getSctpComponent()
    {
        return this.getComponents()[0];
    }

    long getSctpMaxMessageSize()
    {
        return this.__sctpMaxMessageSize;
    }

    int getSctpPort()
    {
        return this.__sctpPort;
    }

    String getSctpProtocol()
    {
        return this.__sctpProtocol;
    }

    /**
     * Builds an SDES packet with one chunk holding this stream's SSRC and one CNAME item;
     * _sdesCnameType is 1, the RTCP item type for CNAME. sendRTCP inserts this packet second in
     * compound packets that lack one.
     */
    private RTCPSdesPacket getSdes()
    {
        RTCPSdesPacket sdesPacket = new RTCPSdesPacket();
        RTCPSourceDescriptionChunk[] sdesChunks = new RTCPSourceDescriptionChunk[1];
        RTCPSourceDescriptionChunk sdesChunk = new RTCPSourceDescriptionChunk();
        sdesChunk.setSynchronizationSource(this.getSynchronizationSource());
        RTCPSourceDescriptionItem[] sdesItems = new RTCPSourceDescriptionItem[1];
        RTCPSourceDescriptionItem sdesItem = new RTCPSourceDescriptionItem();
        sdesItem.setType(this._sdesCnameType);
        sdesItem.setText(this.getCname());
        sdesItems[0] = sdesItem;
        sdesChunk.setSourceDescriptionItems(sdesItems);
        sdesChunks[0] = sdesChunk;
        sdesPacket.setSourceDescriptionChunks(sdesChunks);
        return sdesPacket;
    }

    String getSdpMediaType()
    {
        return this.__sdpMediaType;
    }

    int getSendNackBufferLength()
    {
        return this._sendNackBufferLength;
    }

    TransportAddress[] getServerAddresses()
    {
        return this._serverAddresses;
    }

    public static int getSocketClosed() {
        // -2 differs from the -1 the send methods return when nothing could be sent. Callers
        // compare against this value to detect a closed socket.
        return -2;
    }

    boolean getSuppressPrivateCandidates()
    {
        return this.__suppressPrivateCandidates;
    }

    boolean getSuppressPublicCandidates()
    {
        return this.__suppressPublicCandidates;
    }

    boolean getSuppressRelayCandidates()
    {
        return this.__suppressRelayCandidates;
    }

    long getSynchronizationSource()
    {
        return this._synchronizationSource;
    }

    long getTieBreaker()
    {
        return this.__tieBreaker;
    }

    boolean getUseDtls()
    {
        return this.__useDtls;
    }

    String getUsername()
    {
        return this.__username;
    }

    VirtualAdapter[] getVirtualAdapters()
    {
        return this._virtualAdapters;
    }

    /**
     * Checks the required arrays, settles the DTLS and SSRC choices, stores every setting and then
     * creates one component (multiplexed or SCTP) or two (RTP and RTCP). Setters called here run
     * updateComponentProps() before any component exists. That is a no-op because
     * updateComponentProps(ICEComponent[]) skips a null array, and the closing call pushes
     * everything to the new components.
     */
    public ICEMediaStream(TransportAddress[] serverAddresses, ICEMediaFormat[] mediaFormats, String sdpMediaType, StreamProtocol protocol, RtpMode rtpMode, Direction direction, EncryptionMode[] encryptionModes, EncryptionRole encryptionRole, boolean useDtls, boolean multiplexRtpRtcp, String sctpProtocol, int sctpChannelCount, int sctpPort, long sctpMaxMessageSize, long synchronizationSource, int index, int sendNackBufferLength) throws Exception
    {
        this._portMax = -1;
        this._serverAllocateArgsKey = "fm.icelink.icemediastream.serverallocateargs";
        this._serverBindArgsKey = "fm.icelink.icemediastream.serverbindArgs";
        this.__encryptionModes = new ArrayList<EncryptionMode>();
        this.__cryptoAttributes = new ArrayList<SDPCryptoAttribute>();
        this.__mediaFormats = new ArrayList<ICEMediaFormat>();
        // The starting outbound sequence number is random. doSendRTP hands it to packets that come
        // without a number, increments it and wraps it at 65536.
        this._sendSequenceNumber = LockedRandomizer.next(64512) + 512;
        this._sentPacketCount = 0;
        this._sentOctetCount = 0;
        this._sentCountsLock = new Object();
        this._firstSendRTPTimestamp = -1;
        this._firstSendTicks = -1;
        this._sendRTPCyclesPerTick = -1;
        this._lastReportSent = -1;
        this._lastReportLock = new Object();
        // At 10000 ticks per millisecond, 10000 * 1000 ticks is one second between automatic RTCP
        // reports (see sendReportIfNeeded).
        this._reportIntervalInTicks = 10000 * 1000;
        // Seventeen flags: the NACKed packet ID itself, plus one for each bit of its 16-bit
        // following-packet mask.
        this._sequenceNumberPlus = new boolean[17];
        this.__sentPackets = (byte[][])null;
        this._highestSentSequenceNumber = -1;
        this._sdesCnameType = 1;
        this._remoteSynchronizationSource = -1;
        this._minReceivedPacketIndex = -1;
        this._maxReceivedPacketIndex = -1;
        this._receivedPacketCount = 0;
        this._lastReceivedPacketCount = 0;
        this._lastExpectedPacketCount = 0;
        this._lastReceiveTransit = 0;
        this._receiveJitter = 0;
        this._lastSenderReportNTPTimestamp = 0;
        this._lastSenderReportTicks = 0;
        this._minReceivedRTPTimestamp = -1;
        this._minReceivedTicks = -1;
        this._receiveRTPCyclesPerTick = -1;
        this._receiveRTPLock = new Object();
        this._receiveRTCPLock = new Object();
        this._nackReportingInterval = 1000;
        this._nacksReceivedDuringInterval = 0;
        this._lastNackReportTicks = -1;
        this._ticksPerMillisecond = 10000;
        this._receivedHighestSequenceNumber = -1;
        this._receivedROC = 0;
        this._closeRemaining = 0;
        this._closeLock = new Object();
        
        // Validate paramters
        if (serverAddresses == null)
        { 
            throw new Exception("serverAddresses cannot be null.");
        }
        if (mediaFormats == null)
        { 
            throw new Exception("mediaFormats cannot be null.");
        }
        if (sdpMediaType == null)
        { 
            throw new Exception("sdpMediaType cannot be null.");
        }

        // If any encryption mode aside from Default is provided, disable DTLS.
        if (useDtls)
        {
            // Any mode other than Default, such as a 32-bit-tag SDES suite or Null, turns DTLS off
            // for this stream. An empty list leaves it on.
            for (EncryptionMode encryptionMode : encryptionModes)
            {
                if (!fm.Global.equals(encryptionMode, EncryptionMode.Default))
                {
                    useDtls = false;
                }
            }
        }

        // Generate a synchronization source if needed.
        if (synchronizationSource <= 0)
        {
            // A value of 0 or less means none was given. Four random bytes are then turned into
            // the long SSRC by BitAssistant.toLongFromIntegerNetwork.
            byte[] buffer = new byte[4];
            LockedRandomizer.nextBytes(buffer);
            synchronizationSource = BitAssistant.toLongFromIntegerNetwork(buffer, 0);
        }

        this.setSynchronizationSource(synchronizationSource);
        this.setServerAddresses(serverAddresses);
        this.setSdpMediaType(sdpMediaType);
        this.setIndex(index);
        this.setRtpMode(rtpMode);
        this.setDirection(direction);
        this.setProtocol(protocol);

        // This check runs after the DTLS switch-off above, so an SCTP stream that also lists a
        // non-Default mode is rejected as well.
        if (fm.Global.equals(protocol, StreamProtocol.Sctp) && !useDtls)
        {
            throw new Exception("SCTP streams require DTLS.");
        }

        ArrayListExtensions.addRange(this.__encryptionModes, encryptionModes);
        ArrayListExtensions.addRange(this.__mediaFormats, mediaFormats);

        this.setEncryptionRole(encryptionRole);
        this.setOfferDtls(useDtls);
        this.setMultiplexRtpRtcp(multiplexRtpRtcp);
        this.setSctpProtocol(sctpProtocol);
        this.setSctpChannelCount(sctpChannelCount);
        this.setSctpPort(sctpPort);
        this.setSctpMaxMessageSize(sctpMaxMessageSize);

        // Only negative lengths fall back to 100. The array allocated next has one slot per
        // remembered packet and is never resized afterwards.
        if (sendNackBufferLength < 0)
        {
            sendNackBufferLength = 100;
        }
        this.setSendNackBufferLength(sendNackBufferLength);
        this.__sentPackets = new byte[sendNackBufferLength][];

        // Add EncryptionMode.Default if there are no encryption modes.
        if (ArrayListExtensions.getCount(this.__encryptionModes) == 0)
        {
            // Default is added after useDtls was settled, so adding it here never turns DTLS off.
            this.__encryptionModes.add(EncryptionMode.Default);
        }

        // create a list of components.
        if (this.getMultiplexRtpRtcp() || fm.Global.equals(this.getProtocol(), StreamProtocol.Sctp))
        {
            // since RTP and RTCP are multiplexed, only
            // one component is needed to support both.
            this.setComponents(new ICEComponent[]{new ICEComponent(1)});
        }
        else
        {
            // Otherwise, RTCP must be sent on a different port.
            this.setComponents(new ICEComponent[]{new ICEComponent(1), new ICEComponent(2)});
        }

        // Update the components' properties.
        this.updateComponentProps();
    }

    /**
     * Only encryption setup depends on the remote stream. DTLS itself is started separately by
     * initializeEncryption(boolean).
     */
    public void initialize(ICEMediaStream remoteMediaStream) throws Exception
    {
        this.initializeEncryption(remoteMediaStream);
    }

    /**
     * Decides how media is protected from what each side offered. Neither side secure: plain Null
     * encryptors. Both offering DTLS: nothing here, since DTLS supplies it later. Otherwise the
     * first SDES suite both share. An exception follows when only one side is secure or no shared
     * suite is recognized.
     */
    private void initializeEncryption(ICEMediaStream remoteMediaStream) throws Exception
    {
        // A side counts as secure when it has any crypto attribute or offers DTLS.
        boolean localOfferingSecurity = ArrayExtensions.getLength(this.getCryptoAttributes()) > 0 || this.getOfferDtls();
        boolean remoteOfferedSecurity = ArrayExtensions.getLength(remoteMediaStream.getCryptoAttributes()) > 0 || remoteMediaStream.getOfferDtls();

        // If neither side is offering security, then indicate that encryption
        // can be skipped by using crypto suite null.
        if (!localOfferingSecurity && !remoteOfferedSecurity)
        {
            // One Null encryptor instance is shared by every component, so RTP and RTCP go out
            // without keys.
            Encryptor nullEncryptor = new Encryptor(this.getProtocol(), EncryptionMode.Null, null, null, null, null);
            for (ICEComponent component : this.getComponents())
            {
                component.setEncryptor(nullEncryptor);
            }
        }

        else
        {
            // If both clients are offering security, then we have overlap.
            if (localOfferingSecurity && remoteOfferedSecurity)
            {
                // If both offered DTLS...
                if (this.getOfferDtls() && remoteMediaStream.getOfferDtls())
                {
                    // then initialize nothing here; encryption is set up
                    // once DTLS has negotiated the common encryption modes.
                }

                // Otherwise, we are exchanging crypto suites in SDP.
                else
                {
                    // Find our common crypto suite.
                    for (SDPCryptoAttribute localCryptoAttribute : this.getCryptoAttributes())
                    {
                        // Local order has priority: the first local attribute that has a
                        // recognized remote match decides the suite. The encryptor gets the local
                        // key and salt followed by the remote key and salt.
                        for (SDPCryptoAttribute remoteCryptoAttribute : remoteMediaStream.getCryptoAttributes())
                        {
                            // Compare crypto suites.
                            if (fm.Global.equals(localCryptoAttribute.getCryptoSuite(), remoteCryptoAttribute.getCryptoSuite()))
                            {
                                // If we recognize the suite...
                                if (fm.Global.equals(localCryptoAttribute.getCryptoSuite(), SDPCryptoSuite.getAESCM128HMACSHA180()) ||
                                        fm.Global.equals(localCryptoAttribute.getCryptoSuite(), SDPCryptoSuite.getAESCM128HMACSHA132()) ||
                                        fm.Global.equals(localCryptoAttribute.getCryptoSuite(), SDPCryptoSuite.getNULLHMACSHA180()) ||
                                        fm.Global.equals(localCryptoAttribute.getCryptoSuite(), SDPCryptoSuite.getNULLHMACSHA132()))
                                {
                                    // initialize an encryptor.
                                    Encryptor encryptor = new Encryptor(this.getProtocol(),
                                        SDPCryptoSuite.getEncryptionMode(localCryptoAttribute.getCryptoSuite()),
                                        localCryptoAttribute.getKey(),
                                        localCryptoAttribute.getSalt(),
                                        remoteCryptoAttribute.getKey(),
                                        remoteCryptoAttribute.getSalt());

                                    for (ICEComponent component : this.getComponents())
                                    {
                                        // The same encryptor instance is handed to every
                                        // component.
                                        component.setEncryptor(encryptor);
                                    }
                                    return;
                                }

                                // Otherwise...
                                else
                                {
                                    Log.warnFormat("A common encryption standard was detected but not recognized: {0}", new String[]{localCryptoAttribute.getCryptoSuite()});
                                }
                            }
                        }
                    }

                    // Reached when the lists share no suite at all, or share only suites not
                    // recognized above.
                    throw new Exception("A common encryption standard could not be negotiated.");
                }
            }

            // Otherwise, the remote client doesn't support security...
            else if (localOfferingSecurity && !remoteOfferedSecurity)
            {
                throw new Exception("Remote stream is not secure.");
            }

            // Otherwise, this side does not support security...
            else if (!localOfferingSecurity && remoteOfferedSecurity)
            {
                // If they offer DTLS...
                if (remoteMediaStream.getOfferDtls())
                {
                    throw new Exception("Remote stream requires a secure connection using DTLS.");
                }
 
                // Otherwise, they support crypto.
                else
                {
                    // The remote suites are listed in the exception text so the caller can see
                    // what the peer required.
                    ArrayList<String> cryptoSuites = new ArrayList<String>();
                    for (SDPCryptoAttribute cryptoAttribute : remoteMediaStream.getCryptoAttributes())
                    {
                        cryptoSuites.add(cryptoAttribute.getCryptoSuite());
                    }

                    throw new Exception(fm.StringExtensions.format("Remote stream requires a secure connection using one of the following crypto suites: {0}", fm.StringExtensions.join(", ", cryptoSuites.toArray(new String[0]))));
                }
            }
        }
    }

    /**
     * When DTLS is requested, DTLS is started on every component and a SHA-256 fingerprint of the
     * certificate is recorded; the certificate must already be set in that case. Either way, it
     * then creates one SDES crypto attribute with fresh random key material for each SDES-capable
     * encryption mode and appends them to the existing list.
     */
    public void initializeEncryption(boolean useDtls) throws Exception
    {
        // If DTLS has been requested...
        this.setUseDtls(useDtls);
        if (this.getUseDtls())
        {
            // Initialize DTLS for each component.
            for (ICEComponent component : this.getComponents())
            {
                // Each component receives the result of clone() rather than the stored certificate
                // object itself.
                component.initializeDtls(this.getEncryptionRole(), this.getRole(), this.getEncryptionModes(), this.getDtlsCertificate().clone(), this.getDtlsCipherSuites(), this.getDtlsServerMinVersion(), this.getDtlsServerMaxVersion(), this.getDtlsClientVersion());
            }

            // Fill in the fingerprint.
            this.setDtlsLocalFingerprintAlgorithm("sha-256");
            this.setDtlsLocalFingerprint(this.getDtlsCertificate().toX509().getSha256FingerprintString());
        }

        // Generate crypto attributes if crypto has been requested.
        ArrayList<SDPCryptoAttribute> attributes = new ArrayList<SDPCryptoAttribute>();
        SecureRandom random = new SecureRandom();
        for (EncryptionMode mode : this.getEncryptionModes())
        {
            // Generate key and salt.
            if (mode == EncryptionMode.Default || mode == EncryptionMode.Aes128Weak || mode == EncryptionMode.NullStrong || mode == EncryptionMode.NullWeak)
            {
                // A 16-byte key and a 14-byte salt match the AES-128 key and 112-bit salt sizes
                // SRTP uses. The Null suites get the same sizes.
                byte[] key = new byte[16];
                random.nextBytes(key);
                byte[] salt = new byte[14];
                random.nextBytes(salt);
                String cryptoSuite = SDPCryptoSuite.getCryptoSuite(mode);

                // Add the crypto attribute.
                attributes.add(new SDPCryptoAttribute(1, cryptoSuite).setKeySalt(key, salt));
            }
        }

        // Appends to any attributes already present, such as those set from parsed SDP.
        ArrayListExtensions.addRange(this.__cryptoAttributes, attributes.toArray(new SDPCryptoAttribute[0]));
    }

    /**
     * Two candidates are redundant when their redundancy keys are equal. Only the given
     * component's candidates are checked.
     */
    private boolean isRedundant(ICECandidate candidate, ICEComponent component)
    {
        for (ICECandidate componentCandidate : component.getCandidates())
        {
            if (fm.Global.equals(componentCandidate.getRedundancyKey(), candidate.getRedundancyKey()))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Sends a keep-alive on each component's active pair, but only where the local candidate has
     * its keep-alive thread disabled. That makes this the manual path for candidates that do not
     * refresh on their own. Components without an active pair are skipped.
     */
    public void keepAlive() throws Exception
    {
        for (ICEComponent component : this.getComponents())
        {
            ICECandidatePair activeCandidatePair = component.getActiveCandidatePair();
            if (activeCandidatePair != null)
            {
                ICECandidate localCandidate = activeCandidatePair.getLocalCandidate();
                if (localCandidate != null && localCandidate.getDisableKeepAliveThread())
                {
                    activeCandidatePair.keepAlive();
                }
            }
        }
    }

    /**
     * Turns one component's dead event into a whole-stream event; the dead-stream callback must be
     * set.
     */
    void processDeadComponent()
    {
        this.getOnDeadStream().invoke(this);
    }

    /**
     * Each mode reported by DTLS is appended, so the list can grow past the modes given at
     * construction.
     */
    private void processDTLSEncryptionMode(EncryptionMode encryptionMode)
    {
        // Save the encryption mode.
        this.__encryptionModes.add(encryptionMode);
    }

    private void processDTLSFinished()
    {
        // Raise DTLSFinished.
        this.getOnDTLSFinished().invoke();
    }

    /**
     * Passes the peer's raw certificate bytes on unchanged.
     */
    private void processDTLSRemoteCertificate(byte[] certificateData)
    {
        this.getOnDTLSRemoteCertificate().invoke(certificateData);
    }

    /**
     * For each NACK, resends the packet named by its ID and any of the 16 following packets
     * flagged lost. Each one still in the send buffer is marked handled on the NACK. Example: ID
     * 65530 with bit 10 set asks for (65530 + 10) % 65536 = 4.
     */
    private void processGenericNACK(RTCPGenericNackPacket rtcpGenericNackPacket) throws Exception
    {
        for (RTCPFbGenericNack nack : rtcpGenericNackPacket.getGenericNACKs())
        {
            // Get the first packet ID. It represents the zeroeth index.
            int packetId = nack.getPacketId();

            // Store whether the packet (plus the given offset) is lost.
            this._sequenceNumberPlus[0] = true;
            // Slot 0, the packet ID itself, is always requested; slots 1 to 16 come from the mask.
            for (int i = 1; i  <= 16; i++)
            {
                this._sequenceNumberPlus[i] = nack.getLostPacketIdPlus(i);
            }

            // For each element in our receive buffer...
            for (int i = 0; i < ArrayExtensions.getLength(this._sequenceNumberPlus); i++)
            {
                if (this._sequenceNumberPlus[i])
                {
                    if (this.resendPacket((packetId + i) % 65536))
                    {
                        // A packet counts as handled whenever it was still buffered, even if
                        // resendPacket's window check then chose not to send it.
                        nack.setLostPacketIdPlusHandled(i, true);
                    }
                }
            }
        }
    }

    void processRelayFailure()
    {
        this.getOnRelayFailure().invoke(this);
    }

    /**
     * Dispatches each packet of a received compound RTCP packet by type. BYE raises peer close,
     * and sender and receiver reports update round-trip time and loss. Generic NACKs trigger
     * resends, and the remaining types are only logged. After the loop, the whole array goes to
     * the RTCP callback.
     */
    private void processRTCPPackets(RTCPPacket[] rtcpPackets, ICECandidate localCandidate, TransportAddress remoteAddress) throws Exception
    {
        for (RTCPPacket rtcpPacket : rtcpPackets)
        {
            if (rtcpPacket instanceof RTCPByePacket)
            {
                if (Log.getIsDebugEnabled()) {
                        
                        Log.debugFormat("Received RTCP goodbye for {0} stream.", new String[]{this.getSdpMediaType()});
                     
                }
                this.raisePeerClose(((RTCPByePacket)rtcpPacket).getReasonForLeaving());
            }

            else if (rtcpPacket instanceof RTCPSrPacket)
            {
                if (Log.getIsDebugEnabled()) {
                        
                        Log.debugFormat("Received RTCP sender report for {0} stream.", new String[]{this.getSdpMediaType()});
                     
                }

                RTCPSrPacket rtcpSrPacket = (RTCPSrPacket)rtcpPacket;

                synchronized (this._receiveRTCPLock)
                {
                    // The last sender report's NTP time and its local arrival time are kept for
                    // the LSR and DLSR fields of this side's next report block (see
                    // validateReportPacket).
                    this._lastSenderReportNTPTimestamp = rtcpSrPacket.getNTPTimestamp();
                    this._lastSenderReportTicks = fm.DateExtensions.getTicks(fm.DateExtensions.getUtcNow());

                    RTCPReportBlock reportBlock = rtcpSrPacket.getReportBlock();
                    if (reportBlock != null)
                    {
                        // A report block inside a sender report is processed while the RTCP lock
                        // is still held.
                        this.processRTCPReportBlock(reportBlock);
                    }
                }
            }

            else if (rtcpPacket instanceof RTCPRrPacket)
            {
                if (Log.getIsDebugEnabled()) {
                        
                        Log.debugFormat("Received RTCP receiver report for {0} stream.", new String[]{this.getSdpMediaType()});
                    
                }

                RTCPRrPacket rtcpRrPacket = (RTCPRrPacket)rtcpPacket;
                synchronized (this._receiveRTCPLock)
                {
                    RTCPReportBlock reportBlock = rtcpRrPacket.getReportBlock();
                    if (reportBlock != null)
                    {
                        this.processRTCPReportBlock(reportBlock);
                    }
                }
            }

            else if (rtcpPacket instanceof RTCPAppPacket)
            {
                if (Log.getIsDebugEnabled()) {
                        
                        Log.debugFormat("Received RTCP application-specific message for {0} stream.", new String[]{this.getSdpMediaType()});
                   
                }
            }

            else if (rtcpPacket instanceof RTCPSdesPacket)
            {
                if (Log.getIsDebugEnabled()) {
                        
                        Log.debugFormat("Received RTCP source description for {0} stream.", new String[]{this.getSdpMediaType()});
                     
                }
            }

            else if (rtcpPacket instanceof RTCPAfbPacket)
            {
                if (Log.getIsDebugEnabled()) {
                        
                        Log.debugFormat("Received RTCP application feedback for {0} stream.", new String[]{this.getSdpMediaType()});
                    
                }
            }

            else if (rtcpPacket instanceof RTCPPliPacket)
            {
                if (Log.getIsDebugEnabled()) {
                        
                        Log.debugFormat("Received RTCP picture loss indication for {0} stream.", new String[]{this.getSdpMediaType()});
                    
                }
            }

            else if (rtcpPacket instanceof RTCPSliPacket)
            {
                if (Log.getIsDebugEnabled()) {
                        
                        Log.debugFormat("Received RTCP slice loss indication for {0} stream.", new String[]{this.getSdpMediaType()});
                     
                }
            }

            else if (rtcpPacket instanceof RTCPRpsiPacket)
            {
                if (Log.getIsDebugEnabled()) {
                    
                        Log.debugFormat("Received RTCP reference picture selection indication for {0} stream.", new String[]{this.getSdpMediaType()});
                    
                }
            }

            else if (rtcpPacket instanceof RTCPGenericNackPacket)
            {
                RTCPGenericNackPacket rtcpGenericNackPacket = (RTCPGenericNackPacket)rtcpPacket;
                // Resends happen at every log level; only the NACK-rate statistics below are
                // gathered when debug logging is on.
                this.processGenericNACK(rtcpGenericNackPacket);
                if (Log.getIsDebugEnabled()) {
                        
                        this._nacksReceivedDuringInterval++;
                        if (this._lastNackReportTicks == -1)
                        {
                            this._lastNackReportTicks = fm.DateExtensions.getTicks(fm.DateExtensions.getUtcNow());
                        }
                        long now = fm.DateExtensions.getTicks(fm.DateExtensions.getUtcNow());
                        // Ticks divided by 10000 give milliseconds. A summary is logged at most
                        // once per 1000 ms window, and then the counter starts over.
                        long delta = (now - this._lastNackReportTicks) / this._ticksPerMillisecond;
                        if (delta > this._nackReportingInterval)
                        {
                            Log.debugFormat("Received {0} generic NACKs in the last {1}ms.", new String[]{fm.IntegerExtensions.toString(this._nacksReceivedDuringInterval), fm.LongExtensions.toString(delta)});
                            this._nacksReceivedDuringInterval = 0;
                            this._lastNackReportTicks = now;
                        }
                    
                }
            }
        }

        // Raised after all per-packet handling, resends included, with the original array.
        this.getOnRTCPPackets().invoke(rtcpPackets, localCandidate, remoteAddress, this);
    }

    /**
     * Derives the round-trip time from the peer's report block as now, minus the echoed
     * last-sender-report time, minus the peer's delay since receiving that report. The block's
     * cumulative loss is stored as outbound loss, since it describes packets this side sent.
     */
    private void processRTCPReportBlock(RTCPReportBlock reportBlock)
    {
        // If we've received a valid sender report at some point...
        if (reportBlock.getLastSenderReportTimestamp() > 0)
        {
            // Calculate the RTT in seconds.
            long lastSenderReportTimestampTicks = fm.DateExtensions.getTicks(NetworkTimeProtocol.compactNTPToDateTime(reportBlock.getLastSenderReportTimestamp()));
            long lastSenderReportTimestampMilliseconds = lastSenderReportTimestampTicks / this._ticksPerMillisecond;
            // The delay field counts 1/65536 seconds, so 32768 becomes 32768 * 1000 / 65536 = 500
            // ms.
            long delaySinceLastSenderReportMilliseconds = (reportBlock.getDelaySinceLastSenderReport() * 1000) / 65536L;
            // Round the current time through compact NTP to match the precision of the report.
            long nowTicks = fm.DateExtensions.getTicks(NetworkTimeProtocol.compactNTPToDateTime(NetworkTimeProtocol.dateTimeToCompactNTP(fm.DateExtensions.getUtcNow())));
            long nowMilliseconds = nowTicks / this._ticksPerMillisecond;
            // Example: now 10300 ms, LSR 10000 ms and DLSR 200 ms give (10300 - 10000 - 200) /
            // 1000 = 0.1 s.
            double roundTripTime = (double)(nowMilliseconds - lastSenderReportTimestampMilliseconds - delaySinceLastSenderReportMilliseconds) / 1000.0;

            // Store the RTT as an exponential moving average.
            if (this.getRoundTripTime() == 0)
            {
                this.setRoundTripTime(roundTripTime);
            }
            else
            {
                // With alpha 0.75, each sample moves the average a quarter of the way: an old
                // value of 0.2 s and a sample of 0.4 s give 0.15 + 0.1 = 0.25 s. An average of
                // exactly 0 is replaced outright by the next sample.
                this.setRoundTripTime((ICEMediaStream._roundTripTimeAlpha * this.getRoundTripTime()) + ((1 - ICEMediaStream._roundTripTimeAlpha) * roundTripTime));
            }
        }

        // Store the cumulative number of packets lost.
        this.setOutboundPacketsLostRTP(reportBlock.getCumulativeNumberOfPacketsLost());
    }

    /**
     * Updates receive statistics for one inbound RTP packet, forwards it with its negotiated
     * format, then sends a periodic report if one is due. The extended index is computed before
     * the format check. Packets with an unknown payload type therefore still move sequence
     * tracking forward but are otherwise dropped, with no callback.
     */
    public void processRTPPacket(RTPPacket rtpPacket, ICECandidate localCandidate, TransportAddress remoteAddress) throws Exception
    {
        // Get a full sequence number (ROC + packetId).
        long index = this.getReceivedPacketIndex(rtpPacket.getSequenceNumber());

        // Get the negotiated and supported media format for this packet.
        ICEMediaFormat mediaFormat = this.getMediaFormatFromPayloadType(rtpPacket.getPayloadType());
        if (mediaFormat != null)
        {
            synchronized (this._receiveRTPLock)
            {
                this._receivedPacketCount += 1;
                long receiveRTPTimestamp = rtpPacket.getTimestamp();
                long now = fm.DateExtensions.getTicks(fm.DateExtensions.getUtcNow());

                // Check if this is the first packet.
                if (this._remoteSynchronizationSource == -1)
                {
                    // If it is, intialize a few things.
                    this._remoteSynchronizationSource = rtpPacket.getSynchronizationSource();
                    // The first accepted packet fixes the remote SSRC and the reference timestamp
                    // and arrival time for jitter. Its format's clock rate sets the RTP units per
                    // tick, so 8000 Hz gives 0.0008.
                    this._minReceivedRTPTimestamp = receiveRTPTimestamp;
                    this._minReceivedTicks = now;
                    this._minReceivedPacketIndex = index;
                    this._maxReceivedPacketIndex = index;
                    this._receiveRTPCyclesPerTick = mediaFormat.getClockRate() / 1E07;
                }

                // Update a few other things.
                this._minReceivedRTPTimestamp = MathAssistant.min(receiveRTPTimestamp, this._minReceivedRTPTimestamp);
                this._minReceivedTicks = MathAssistant.min(now, this._minReceivedTicks);
                // The lowest and highest extended indexes bound the expected packet count used in
                // reports. The minimums also absorb reordered packets that carry earlier
                // timestamps.
                this._minReceivedPacketIndex = MathAssistant.min(index, this._minReceivedPacketIndex);
                this._maxReceivedPacketIndex = MathAssistant.max(index, this._maxReceivedPacketIndex);

                // Calculate the receive jitter.
                long expectedRTPTimestamp = receiveRTPTimestamp;
                // Projects the arrival time onto the RTP clock. At 90000 Hz (0.009 per tick), a
                // packet arriving 20 ms (200000 ticks) after the first expects a timestamp 1800
                // units past the first.
                double ticksSinceFirst = this._receiveRTPCyclesPerTick * ((double)(now - this._minReceivedTicks));
                expectedRTPTimestamp = ((long)ticksSinceFirst) + this._minReceivedRTPTimestamp;
                long transit = expectedRTPTimestamp - rtpPacket.getTimestamp();
                long deltaTransit = transit - this._lastReceiveTransit;
                this._lastReceiveTransit = transit;
                if (deltaTransit < 0)
                {
                    deltaTransit = -deltaTransit;
                }
                // The change in transit from the previous packet is smoothed with a gain of 1/16,
                // so a jitter of 0 and a change of 32 units give 2.
                this._receiveJitter += (deltaTransit - this._receiveJitter) / 16;
            }

            // Raise the packet received callback.
            this.getOnRTPPacket().invoke(rtpPacket, localCandidate, remoteAddress, mediaFormat, this);

            // Send a report if needed.
            this.sendReportIfNeeded();
        }
    }

    private void processSCTPFinished()
    {
        // Raise SCTPFinished.
        this.getOnSCTPFinished().invoke();
    }

    /**
     * channelIndex is passed on unchanged, with this stream added so one handler can serve several
     * streams.
     */
    private void processSCTPMessage(SCTPMessage sctpMessage, int channelIndex)
    {
        // Raise SCTPData; send the message array.
        this.getOnSCTPMessage().invoke(sctpMessage, channelIndex, this);
    }

    /**
     * Answers an ICE connectivity check. The request's username must equal "local:peer", built
     * from this stream's ufrag and the peer's. Its message integrity must validate against the
     * short-term key from this stream's password. A request that fails either check is ignored and
     * only logged at debug level. A valid one gets a binding success response carrying the
     * sender's address, integrity and fingerprint, sent from the candidate the request arrived on.
     */
    private void processSTUNRequest(STUNMessage stunMessage, ICECandidate localCandidate, TransportAddress remoteAddress, boolean relayed) throws Exception
    {
        // Check for a username and say so in our debug.
        STUNUsernameAttribute usernameAttribute = stunMessage.getUsername();

        // If there was no attribute...
        if (usernameAttribute == null)
        {
            // then inform the user.
            if (Log.getIsDebugEnabled()) {
                    
                    Log.debugFormat("Ignoring request from {0}. Username required.", new String[]{remoteAddress.toString()});
                 
            }
        }

        // Otherwise...
        else
        {
            // Compute the expected match.
            String expectedUsername = fm.StringExtensions.format("{0}:{1}", this.getUsername(), this.getPeerUsername());

            // If the username doesn't match what's expected...
            if (!fm.Global.equals(usernameAttribute.getValue(), expectedUsername))
            {
                // then inform the user.
                if (Log.getIsDebugEnabled()) {
                        
                        Log.debugFormat("Ignoring request from {0}. Username '{1}' does not match expected value '{2}'.", new String[]{remoteAddress.toString(), usernameAttribute.getValue(), expectedUsername});
                     
                }
            }

            // Otherwise...
            else
            {
                // Verify the message-integrity attribute.
                if (!stunMessage.getMessageIntegrity().isValid(STUN.createShortTermKey(this.getPassword())))
                {
                    // then inform the user.
                    if (Log.getIsDebugEnabled()) {
                            
                            Log.debugFormat("Ignoring request from {0}. Message integrity check failed.", new String[]{remoteAddress.toString()});
                        
                    }
                }

                // If all is valid so far...
                else
                {
                    // Create a binding response.
                    STUNBindingResponse stunResponse = new STUNBindingResponse(stunMessage.getTransactionId(), true);

                    // Compose an XOR-Mapped address attribute using the remote address.
                    stunResponse.setXorMappedAddress(new STUNXorMappedAddressAttribute(remoteAddress.getIPAddress(), remoteAddress.getPort(), stunMessage.getTransactionId()));

                    // Generate a valid short-term key from the ice-pwd attribute in our SDP.
                    stunResponse.setMessageIntegrity(new STUNMessageIntegrityAttribute(STUN.createShortTermKey(this.getPassword())));

                    // Calculate the fingerprint for the entire packet.
                    stunResponse.setFingerprint(new STUNFingerprintAttribute());

                    // If the local candidate is a TURN relay, get the server's address.
                    TransportAddress turnServerIPEndPoint = null;
                    // For a relayed candidate the TURN server's address travels with the response;
                    // for other candidates it stays null.
                    if (localCandidate instanceof ICEUdpRelayedCandidate) {
                            
                            turnServerIPEndPoint = ((ICEUdpRelayedCandidate)localCandidate).getServerAddress();
                         
                    }

                    // Send the response.
                    ICESendResponseArgs sendResponseArgs = new ICESendResponseArgs(stunResponse, remoteAddress);
                    sendResponseArgs.setTurnRelay(turnServerIPEndPoint);
                    ((ICEUdpCandidate)localCandidate).getMessageBroker().sendResponse(sendResponseArgs);

                    // Raise the STUN request callback after handling the request.
                    this.getOnSTUNRequest().invoke(stunMessage, localCandidate, remoteAddress, relayed);
                }
            }
        }
    }

    private void raiseLocalCandidate(ICECandidate localCandidate)
    {
        this.getOnLocalCandidate().invoke(localCandidate);
    }

    /**
     * Invoked once for each BYE in a compound packet, with the peer's reason text.
     */
    private void raisePeerClose(String description)
    {
        this.getOnPeerClose().invoke(description);
    }

    /**
     * The raise helpers copy the request arguments' shared fields into a new event object and
     * invoke the callback only if one is set. The failure helpers add the exception, and the
     * success helpers add the new candidates.
     */
    private void raiseServerAllocateComplete(ICEServerAllocateArgs serverAllocateArgs)
    {
        if (serverAllocateArgs.getOnComplete() != null) {
                
                ICEServerAllocateCompleteArgs eventArgs = new ICEServerAllocateCompleteArgs();
                eventArgs.setServerAddress(serverAllocateArgs.getServerAddress());
                eventArgs.setHostCandidate(serverAllocateArgs.getHostCandidate());
                eventArgs.setUsername(serverAllocateArgs.getUsername());
                eventArgs.setRealm(serverAllocateArgs.getRealm());
                eventArgs.setPassword(serverAllocateArgs.getPassword());
                eventArgs.setDynamicProperties(serverAllocateArgs.getDynamicProperties());
                eventArgs.setMediaStream(this);

                serverAllocateArgs.getOnComplete().invoke(eventArgs);
             
        }
    }

    private void raiseServerAllocateFailure(ICEServerAllocateArgs serverAllocateArgs, Exception exception)
    {
        if (serverAllocateArgs.getOnFailure() != null) {
                
                ICEServerAllocateFailureArgs eventArgs = new ICEServerAllocateFailureArgs();
                eventArgs.setServerAddress(serverAllocateArgs.getServerAddress());
                eventArgs.setHostCandidate(serverAllocateArgs.getHostCandidate());
                eventArgs.setUsername(serverAllocateArgs.getUsername());
                eventArgs.setRealm(serverAllocateArgs.getRealm());
                eventArgs.setPassword(serverAllocateArgs.getPassword());
                eventArgs.setDynamicProperties(serverAllocateArgs.getDynamicProperties());
                eventArgs.setMediaStream(this);
                eventArgs.setException(exception);

                serverAllocateArgs.getOnFailure().invoke(eventArgs);
             
        }
    }

    /**
     * The onSuccess callbacks set in startHostCandidates add these candidates to the component via
     * the discoverCandidatesServer*Success methods.
     */
    private void raiseServerAllocateSuccess(ICEServerAllocateArgs serverAllocateArgs, ICEUdpServerReflexiveCandidate serverReflexiveCandidate, ICEUdpRelayedCandidate relayedCandidate)
    {
        if (serverAllocateArgs.getOnSuccess() != null) {
                
                ICEServerAllocateSuccessArgs eventArgs = new ICEServerAllocateSuccessArgs();
                eventArgs.setServerAddress(serverAllocateArgs.getServerAddress());
                eventArgs.setHostCandidate(serverAllocateArgs.getHostCandidate());
                eventArgs.setUsername(serverAllocateArgs.getUsername());
                eventArgs.setRealm(serverAllocateArgs.getRealm());
                eventArgs.setPassword(serverAllocateArgs.getPassword());
                eventArgs.setDynamicProperties(serverAllocateArgs.getDynamicProperties());
                eventArgs.setMediaStream(this);
                eventArgs.setServerReflexiveCandidate(serverReflexiveCandidate);
                eventArgs.setRelayedCandidate(relayedCandidate);
                serverAllocateArgs.getOnSuccess().invoke(eventArgs);
             
        }
    }

    private void raiseServerBindComplete(ICEServerBindArgs serverBindArgs)
    {
        if (serverBindArgs.getOnComplete() != null) {
                
                ICEServerBindCompleteArgs eventArgs = new ICEServerBindCompleteArgs();
                eventArgs.setServerAddress(serverBindArgs.getServerAddress());
                eventArgs.setHostCandidate(serverBindArgs.getHostCandidate());
                eventArgs.setDynamicProperties(serverBindArgs.getDynamicProperties());
                eventArgs.setMediaStream(this);

                serverBindArgs.getOnComplete().invoke(eventArgs);
             
        }
    }

    private void raiseServerBindFailure(ICEServerBindArgs serverBindArgs, Exception exception)
    {
        if (serverBindArgs.getOnFailure() != null) {
                
                ICEServerBindFailureArgs eventArgs = new ICEServerBindFailureArgs();
                eventArgs.setServerAddress(serverBindArgs.getServerAddress());
                eventArgs.setHostCandidate(serverBindArgs.getHostCandidate());
                eventArgs.setDynamicProperties(serverBindArgs.getDynamicProperties());
                eventArgs.setMediaStream(this);
                eventArgs.setException(exception);

                serverBindArgs.getOnFailure().invoke(eventArgs);
             
        }
    }

    private void raiseServerBindSuccess(ICEServerBindArgs serverBindArgs, ICEUdpServerReflexiveCandidate serverReflexiveCandidate)
    {
        if (serverBindArgs.getOnSuccess() != null) {
                
                ICEServerBindSuccessArgs eventArgs = new ICEServerBindSuccessArgs();
                eventArgs.setServerAddress(serverBindArgs.getServerAddress());
                eventArgs.setHostCandidate(serverBindArgs.getHostCandidate());
                eventArgs.setDynamicProperties(serverBindArgs.getDynamicProperties());
                eventArgs.setMediaStream(this);
                eventArgs.setServerReflexiveCandidate(serverReflexiveCandidate);
                serverBindArgs.getOnSuccess().invoke(eventArgs);
             
        }
    }

    /**
     * Reads the slot the sequence number maps to and returns it only if the stored packet's own
     * sequence number, read from bytes 2 and 3, still matches. Example with 100 slots: 1234 maps
     * to slot 34, and if 1334 has since replaced it, the lookup returns null.
     */
    private byte[] readSentPacket(int sequenceNumber)
    {
        int index = sequenceNumber % ArrayExtensions.getLength(this.__sentPackets);
        byte[] readBytes = this.__sentPackets[index];

        if (readBytes != null && NetworkBuffer.fromData16(readBytes, 2) == sequenceNumber)
        {
            return readBytes;
        }

        return null;
    }

    /**
     * Removes the mode and every crypto attribute whose suite maps to it. The loop walks the array
     * copy from getCryptoAttributes, so removing from the list inside it does not disturb the
     * iteration.
     */
    void removeEncryptionMode(EncryptionMode encryptionMode)
    {
        this.__encryptionModes.remove(encryptionMode);
        for (SDPCryptoAttribute cryptoAttribute : this.getCryptoAttributes())
        {
            if (fm.Global.equals(encryptionMode, SDPCryptoSuite.getEncryptionMode(cryptoAttribute.getCryptoSuite())))
            {
                this.__cryptoAttributes.remove(cryptoAttribute);
            }
        }
    }

    /**
     * Removes the specified media format from this stream.
     *
     * @param mediaFormat The media format to be removed.
     */
    public boolean removeMediaFormat(ICEMediaFormat mediaFormat)
    {
        // ArrayList.remove matches with equals and drops only the first equal format.
        boolean removed = this.__mediaFormats.remove(mediaFormat);

        this.updateComponentProps(this.getRtpComponent());

        return removed;
    }

    /**
     * Returns true whenever the packet is still buffered, even when it falls outside the send
     * window and is not resent. false means it was overwritten or never stored.
     */
    private boolean resendPacket(int sequenceNumber) throws Exception
    {
        byte[] readBytes = this.readSentPacket(sequenceNumber);
        if (readBytes == null)
        {
            return false;
        }

        // Before any send has recorded a highest number there is no window to check, so the packet
        // goes out directly.
        if (this._highestSentSequenceNumber == -1)
        {
            this.getRtpComponent().sendRaw(readBytes);
        }

        else
        {
            // Only resend packets within 100 behind and 3000 ahead of the highest sent sequence number.
            int packetIdDelta = RTPPacket.getSequenceNumberDelta(sequenceNumber, this._highestSentSequenceNumber);

            if (packetIdDelta > -100 && packetIdDelta < 3000)
            {
                this.getRtpComponent().sendRaw(readBytes);
            }
        }

        return true;
    }

    /**
     * Builds a compound packet of a report followed by BYE, and sendRTCP inserts SDES between
     * them: report, SDES, BYE. Failures are logged and never thrown, so close always goes on to
     * the components.
     */
    private void sendBye(String reason) throws Exception
    {
        try
        {
            RTCPPacket[] rtcpPackets = new RTCPPacket[2];
            rtcpPackets[0] = this.getReport();
            RTCPByePacket packet = new RTCPByePacket(new long[]{this.getSynchronizationSource()});
            packet.setReasonForLeaving(reason);
            rtcpPackets[1] = packet;
            if (this.sendRTCP(rtcpPackets) == ICEMediaStream.getSocketClosed()) {
                    
                    Log.debug("Could not send RTCP goodbye. Socket closed.");
                
            }
        }
        catch (Exception ex) {
                
                Log.debug("Could not send RTCP goodbye.", ex);
             
        }
    }

    /**
     * Sends a lone report, to which sendRTCP adds SDES, unless automatic reports are disabled.
     * Exceptions are logged at debug level and swallowed, so the RTP send and receive paths that
     * call this carry on.
     */
    private void sendReport() throws Exception
    {
        try
        {
            if (!this.getDisableAutomaticReports())
            {
                if (this.sendRTCP(new RTCPPacket[]{this.getReport()}) == ICEMediaStream.getSocketClosed()) {
                        
                        Log.debug("Could not send RTCP report. Socket closed.");
                     
                }
            }
        }
        catch (Exception ex) {
                
                Log.debug("Could not send RTCP report.", ex);
             
        }
    }

    /**
     * Called after each RTP send and each accepted receive. The first call only starts the clock;
     * later calls send once more than one second has passed.
     */
    private void sendReportIfNeeded() throws Exception
    {
        // Send a report if needed.
        if (this._lastReportSent == -1)
        {
            this._lastReportSent = fm.DateExtensions.getTicks(fm.DateExtensions.getUtcNow());
        }
        else
        {
            long now = fm.DateExtensions.getTicks(fm.DateExtensions.getUtcNow());
            if (now - this._lastReportSent > this._reportIntervalInTicks)
            {
                boolean send = false;
                synchronized (this._lastReportLock)
                {
                    // Checked again under the lock so that when several threads pass the first
                    // test together, only one sends and the others see the updated time.
                    if (now - this._lastReportSent > this._reportIntervalInTicks)
                    {
                        send = true;
                        this._lastReportSent = now;
                    }
                }

                if (send)
                {
                    this.sendReport();
                }
            }
        }
    }

    /**
     * Turns the given packets into a compound RTCP packet and sends it on the RTCP component. A
     * report goes first if the caller did not start with one, and SDES goes second if missing. The
     * validate methods fill SSRCs and report fields. Returns -1 for an empty array, a missing
     * component or encryptor, or failed encryption; -2 for a closed socket; otherwise bytes sent
     * minus header overhead.
     */
    public int sendRTCP(RTCPPacket[] rtcpPackets) throws Exception
    {
        if (ArrayExtensions.getLength(rtcpPackets) > 0)
        {
            // Add a sender or receiver report to the compound RTCP packet if needed.
            if (ArrayExtensions.getLength(rtcpPackets) < 1 || !(rtcpPackets[0] instanceof RTCPSrPacket || rtcpPackets[0] instanceof RTCPRrPacket))
            {
                RTCPReportPacket report = this.getReport();
                if (report != null)
                {
                    ArrayList<RTCPPacket> packets = new ArrayList<RTCPPacket>();
                    for (RTCPPacket rtcpPacket : rtcpPackets)
                    {
                        packets.add(rtcpPacket);
                    }
                    // Example: a lone NACK becomes report, NACK, and the step below then makes it
                    // report, SDES, NACK.
                    ArrayListExtensions.insert(packets, 0, report);
                    rtcpPackets = packets.toArray(new RTCPPacket[0]);
                }
            }

            // Add a source description to the compound RTCP packet if needed.
            if (ArrayExtensions.getLength(rtcpPackets) < 2 || !(rtcpPackets[1] instanceof RTCPSdesPacket))
            {
                RTCPSdesPacket rtcpSdesPacket = this.getSdes();
                if (rtcpSdesPacket != null)
                {
                    ArrayList<RTCPPacket> packets = new ArrayList<RTCPPacket>();
                    for (RTCPPacket rtcpPacket : rtcpPackets)
                    {
                        packets.add(rtcpPacket);
                    }
                    ArrayListExtensions.insert(packets, 1, rtcpSdesPacket);
                    rtcpPackets = packets.toArray(new RTCPPacket[0]);
                }
            }

            // Validation changes the packets in place, so packets built by the caller get this
            // stream's SSRC and fresh report values.
            for (RTCPPacket rtcpPacket : rtcpPackets)
            {
                if (rtcpPacket instanceof RTCPSrPacket)
                {
                    this.validateSrPacket((RTCPSrPacket)rtcpPacket);
                }
                else if (rtcpPacket instanceof RTCPRrPacket)
                {
                    this.validateRrPacket((RTCPRrPacket)rtcpPacket);
                }
                else if (rtcpPacket instanceof RTCPSdesPacket)
                {
                    this.validateSdesPacket((RTCPSdesPacket)rtcpPacket);
                }
                else if (rtcpPacket instanceof RTCPFeedbackPacket)
                {
                    this.validateFeedbackPacket((RTCPFeedbackPacket)rtcpPacket);
                }
                else if (rtcpPacket instanceof RTCPByePacket)
                {
                    this.validateByePacket((RTCPByePacket)rtcpPacket);
                }
                else if (rtcpPacket instanceof RTCPAppPacket)
                {
                    this.validateAppPacket((RTCPAppPacket)rtcpPacket);
                }
            }

            ICEComponent component = this.getRtcpComponent();
            if (component != null)
            {
                Encryptor encryptor = component.getEncryptor();
                if (encryptor != null)
                {
                    // Raise callback.
                    this.getOnSendRTCPPackets().invoke(rtcpPackets, this);

                    // The send callback above has already received the validated packets before
                    // encryption, in plain form.
                    byte[] data = encryptor.encryptRTCP(rtcpPackets);
                    if (data == null)
                    {
                        return -1;
                    }

                    long bytes = this.getBytesSentRTCP() + ArrayExtensions.getLength(data);
                    if (bytes >= 4294967296L)
                    {
                        // Replicate 32-bit integer overflow.
                        bytes -= 4294967296L;
                    }
                    this.setBytesSentRTCP(bytes);

                    long packets = this.getPacketsSentRTCP() + 1;
                    if (packets >= 4294967296L)
                    {
                        // Replicate 32-bit integer overflow.
                        packets -= 4294967296L;
                    }
                    this.setPacketsSentRTCP(packets);

                    int sendResult = component.sendRaw(data);
                    if (sendResult == -1)
                    {
                        return ICEMediaStream.getSocketClosed();
                    }
                    // For each packet, 8 bytes of RTCP header are subtracted, plus 4 and 10 more
                    // when the mode is not Null. Example: three encrypted packets sent as 200
                    // bytes give 200 - 3 * 22 = 134.
                    if (sendResult > 0)
                    {
                        for (int i = 0; i < ArrayExtensions.getLength(rtcpPackets); i++)
                        {
                            // Reduce the send result by our header sizes.
                            sendResult -= 8;

                            if (!fm.Global.equals(encryptor.getEncryptionMode(), EncryptionMode.Null))
                            {
                                sendResult -= 4;
                                sendResult -= 10;
                            }
                        }
                    }

                    return sendResult;
                }
            }
        }
        return -1;
    }

    /**
     * Sends one RTP packet, but only within a window around the highest sequence number sent so
     * far. Up to 99 behind or 2999 ahead are allowed; anything else returns -1 unsent. The first
     * packet, and any packet without a sequence number, skip the window.
     */
    public int sendRTP(RTPPacket rtpPacket) throws Exception
    {
        int sendResult = -1;
        // If nothing has been sent yet, or the stream numbers the packet itself, send
        // unconditionally.
        if (this._highestSentSequenceNumber == -1 || rtpPacket.getSequenceNumber() < 0)
        {
            sendResult = this.doSendRTP(rtpPacket);
            if (sendResult != -1)
            {
                // After doSendRTP the packet holds its assigned number, so an auto-numbered packet
                // records the number it was given. Any result other than -1, including -2 for a
                // closed socket, counts as sent.
                this._highestSentSequenceNumber = rtpPacket.getSequenceNumber();
            }
        }

        else
        {
            // Only send packets within 100 behind and 3000 ahead of the highest sent sequence number.
            int packetIdDelta = RTPPacket.getSequenceNumberDelta(rtpPacket.getSequenceNumber(), this._highestSentSequenceNumber);
            if (packetIdDelta > -100 && packetIdDelta < 3000)
            {
                sendResult = this.doSendRTP(rtpPacket);
                if (sendResult != -1)
                {
                    // Only advance the highest sequence number for newer packets.
                    if (packetIdDelta > 0)
                    {
                        // Late packets inside the window are sent but never move the highest
                        // number backward.
                        this._highestSentSequenceNumber = rtpPacket.getSequenceNumber();
                    }
                }
            }
        }

        return sendResult;
    }

    /**
     * SCTP traffic always goes through component index 0, the only component an SCTP stream has.
     */
    public void sendSCTP(SendSCTPArgs sentSctpMessageArgs) throws Exception
    {
        this.getSctpComponent().sendSCTP(sentSctpMessageArgs);
    }

    /**
     * Sends one TURN allocate request from a host candidate to the server at the current index, or
     * moves on to the next server when this one cannot be used. Realm and nonce come from a
     * previous challenge, and message integrity with the long-term key is added only when both are
     * present. Replies arrive in serverAllocateSuccess or serverAllocateFailure, which recover the
     * arguments under _serverAllocateArgsKey.
     */
    private boolean serverAllocate(ICEServerAllocateArgs serverAllocateArgs, int attempt, String nonce, String realm) throws Exception
    {
        // Don't perform an allocate request if the server address could not be resolved or the
        // address families do not match.
        if (serverAllocateArgs.getServerAddress() == null || !fm.Global.equals(LocalNetwork.getAddressType(serverAllocateArgs.getHostCandidate().getIPAddress()), LocalNetwork.getAddressType(serverAllocateArgs.getServerAddress().getIPAddress())))
        {
            return this.serverAllocateNext(serverAllocateArgs);
        }

        // Don't send request if we have no credentials.
        else if (fm.StringExtensions.isNullOrEmpty(serverAllocateArgs.getUsername()) && fm.StringExtensions.isNullOrEmpty(serverAllocateArgs.getPassword()))
        {
            // A server is skipped only when both username and password are empty; either one alone
            // is enough to try.
            return this.serverAllocateNext(serverAllocateArgs);
        }

        // Otherwise...
        else
        {
            // Compose the request.
            STUNAllocateRequest stunRequest = new STUNAllocateRequest();

            // Request UDP.
            stunRequest.setRequestedTransport(new STUNRequestedTransportAttribute(STUNRequestedTransportAttribute.getUdpProtocol()));

            // Request a specific address family to match that of our IP Address.
            if (fm.Global.equals(LocalNetwork.getAddressType(serverAllocateArgs.getServerAddress().getIPAddress()), AddressType.IPv6))
            {
                // IPv4 is never requested explicitly; only IPv6 servers get an address-family
                // attribute.
                stunRequest.setRequestedAddressFamily(new STUNRequestedAddressFamilyAttribute(STUNAddressFamily.getIPv6()));
            }

            // Don't request an even port.
            stunRequest.setEvenPort(new STUNEvenPortAttribute(false));

            // Set the username.
            stunRequest.setUsername(new STUNUsernameAttribute(serverAllocateArgs.getUsername()));

            // If there was an error/challenge response from the last request,
            // then set the realm and nonce values and setup the message integrity attribute.
            boolean includesRealmAttribute = false;
            if (!fm.StringExtensions.isNullOrEmpty(realm))
            {
                includesRealmAttribute = true;
                stunRequest.setRealm(new STUNRealmAttribute(realm));
            }
            boolean includesNonceAttribute = false;
            if (!fm.StringExtensions.isNullOrEmpty(nonce))
            {
                includesNonceAttribute = true;
                stunRequest.setNonce(new STUNNonceAttribute(nonce));
            }
            if (includesRealmAttribute && includesNonceAttribute)
            {
                stunRequest.setMessageIntegrity(new STUNMessageIntegrityAttribute(STUN.createLongTermKey(serverAllocateArgs.getUsername(), realm, serverAllocateArgs.getPassword())));
            }

            // Send the request.
            final ICEMediaStream owner = this;
            ICESendRequestArgs sendRequestArgs = new ICESendRequestArgs(stunRequest, serverAllocateArgs.getServerAddress());
            sendRequestArgs.setAttempt(attempt);
            // attempt and maxAttempts travel with the request and return in the failure arguments,
            // where serverAllocateFailure compares them.
            sendRequestArgs.setMaxAttempts(5);
            sendRequestArgs.setOnSuccess( new SingleAction<ICESendRequestSuccessArgs>() { public void invoke(ICESendRequestSuccessArgs e) {
                try {
                    owner.serverAllocateSuccess(e);
                } catch (Exception __ex) {}
            }});
            sendRequestArgs.setOnFailure( new SingleAction<ICESendRequestFailureArgs>() { public void invoke(ICESendRequestFailureArgs e) {
                try {
                    owner.serverAllocateFailure(e);
                } catch (Exception __ex) {}
            }});
            sendRequestArgs.setDynamicValue(this._serverAllocateArgsKey, serverAllocateArgs);
            serverAllocateArgs.getHostCandidate().getMessageBroker().sendRequest(sendRequestArgs);

            // Return true to indicate we attempted an allocate request.
            return true;
        }
    }

    /**
     * Starts a fresh server: does nothing once the stream is completed, and otherwise starts at
     * attempt 0 with no nonce and the configured realm.
     */
    private boolean serverAllocate(ICEServerAllocateArgs serverAllocateArgs) throws Exception
    {
        if (this.getCompleted())
        {
            return false;
        }

        return this.serverAllocate(serverAllocateArgs, 0, null, serverAllocateArgs.getRealm());
    }

    /**
     * Handles a failed allocate request. Once attempts reach the maximum, it moves to the next
     * server or reports failure and completion. Before that it chooses by error type: on
     * allocation mismatch it gathers a new host candidate, on unexpected errors it gives up on
     * this server, and otherwise it retries after 20 ms with a new nonce, realm or server. Nothing
     * happens once the stream is completed.
     */
    private void serverAllocateFailure(ICESendRequestFailureArgs e) throws Exception
    {
        ICEServerAllocateArgs serverAllocateArgs = (ICEServerAllocateArgs)e.getDynamicValue(this._serverAllocateArgsKey);
        // The arguments are detached from the finished request here; each retry attaches them
        // again in serverAllocate.
        e.unsetDynamicValue(this._serverAllocateArgsKey);
        // Don't do anything if the agent has completed.
        if (!this.getCompleted())
        {
            // If we've attempted too many times, then raise failure.
            if (e.getAttempt() >= e.getMaxAttempts())
            {
                String message = fm.StringExtensions.format("TURN allocate request to {0} from {1} for {2} stream failed after several attempts. {3}", new Object[]{serverAllocateArgs.getServerAddress().toString(), serverAllocateArgs.getHostCandidate().getIPAddress(), this.getSdpMediaType(), e.getException().getMessage()});
                
                    Log.debug(message);
                 

                // If there is another server to which to send the request, then do so.
                if (!this.serverAllocateNext(serverAllocateArgs))
                {
                    // Raise failure.
                    this.raiseServerAllocateFailure(serverAllocateArgs, new Exception(message, e.getException()));

                    // Raise complete.
                    this.raiseServerAllocateComplete(serverAllocateArgs);
                }
            }

            // Otherwise, retry the allocation.
            else
            {
                // Obtain the nonce from the location where we last looked.
                String nonce = null;
                // Nonce and realm start from the failed request, so a plain retry reuses them.
                STUNNonceAttribute nonceAttribute = e.getRequest().getNonce();
                if (nonceAttribute != null)
                {
                    nonce = nonceAttribute.getValue();
                }

                // Obtain the realm from the location where we last looked.
                String realm = null;
                STUNRealmAttribute realmAttribute = e.getRequest().getRealm();
                if (realmAttribute != null)
                {
                    realm = realmAttribute.getValue();
                }

                // Get some booleans.
                boolean isStaleNonceException = e.getException() instanceof STUNStaleNonceException;
                boolean isTryAlternateException = e.getException() instanceof STUNTryAlternateException;
                boolean isServerErrorException = e.getException() instanceof STUNServerErrorException;
                boolean isUnauthorizedException = e.getException() instanceof STUNUnauthorizedException;

                // If the error could be an allocation mismatch...
                if (e.getException() instanceof STUNAllocationMismatchException && (this.getMultiplexRtpRtcp() || fm.Global.equals(this.getProtocol(), StreamProtocol.Sctp)))
                {
                    // Regather candidates.
                    ICEUdpHostCandidate originalHostCandidate = serverAllocateArgs.getHostCandidate();
                    // A new socket is bound on the same address, mask and adapter speed. This path
                    // runs only for single-component streams, for which gatherHostCandidates
                    // returns one candidate.
                    ICELocalAddress iceLocalAddress = new ICELocalAddress(originalHostCandidate.getIPAddress(), originalHostCandidate.getMask(), originalHostCandidate.getAdapterSpeed());
                    ICEUdpHostCandidate[] hostCandidates = this.gatherHostCandidates(iceLocalAddress);

                    // If we did not find exactly one host candidate, only log the failure.
                    // Otherwise, start the single new host candidate.
                    String initialMessage = fm.StringExtensions.format("TURN allocate request to {0} from {1} for {2} stream failed: allocation mismatch detected.", serverAllocateArgs.getServerAddress().toString(), serverAllocateArgs.getHostCandidate().getIPAddress(), this.getSdpMediaType());
                    if (ArrayExtensions.getLength(hostCandidates) != 1)
                    {
                        Log.debug(initialMessage);
                    }
                    else
                    {
                        Log.debugFormat("{0} Trying again with a new host candidate...", new String[]{initialMessage});
                        // The replacement keeps the old candidate's local preference instead of
                        // passing through assignLocalPreferencesToHostCandidates.
                        // startHostCandidates then runs full discovery for it, including new bind
                        // and allocate requests.
                        hostCandidates[0].setLocalPreference(originalHostCandidate.getLocalPreference());
                        this.startHostCandidates(hostCandidates);
                    }

                    // If there is another server to which to send the request, then do so.
                    if (!this.serverAllocateNext(serverAllocateArgs))
                    {
                        // Raise failure.
                        this.raiseServerAllocateFailure(serverAllocateArgs, new Exception(initialMessage));

                        // Raise complete.
                        this.raiseServerAllocateComplete(serverAllocateArgs);
                    }
                }

                // If we didn't receive an expected error response...
                else if (!isStaleNonceException && !isTryAlternateException && !isServerErrorException && !isUnauthorizedException)
                {
                    String message = fm.StringExtensions.format("TURN allocate request to {0} from {1} for {2} stream failed. {3}", new Object[]{serverAllocateArgs.getServerAddress().toString(), serverAllocateArgs.getHostCandidate().getIPAddress(), this.getSdpMediaType(), e.getException().getMessage()});

                    Log.debug(message);

                    // If there is another server to which to send the request, then do so.
                    if (!this.serverAllocateNext(serverAllocateArgs))
                    {
                        // Raise failure.
                        this.raiseServerAllocateFailure(serverAllocateArgs, new Exception(message, e.getException()));

                        // Raise complete.
                        this.raiseServerAllocateComplete(serverAllocateArgs);
                    }
                }

                // Otherwise, get the new nonce and retry the allocation.
                else
                {
                    // If it's only a nonce refresh...
                    int attempt = e.getAttempt();
                    // Stale-nonce and unauthorized replies, and redirects, reset the attempt count
                    // to 0 and retry at once with the new values. Server errors count as an
                    // attempt.
                    if (isStaleNonceException)
                    {
                        // then update the realm and nonce
                        STUNStaleNonceException staleNonceException = (STUNStaleNonceException)e.getException();
                        if (staleNonceException.getNonce() != null)
                        {
                            nonce = staleNonceException.getNonce().getValue();
                        }
                        if (staleNonceException.getRealm() != null)
                        {
                            realm = staleNonceException.getRealm().getValue();
                        }

                        // and attempt immediately with those new credentials.
                        attempt = 0;
                    }

                    // Otherwise, if we were directed to an alternate server...
                    else if (isTryAlternateException)
                    {
                        // then mutate our server address and attempt immediately.
                        STUNTryAlternateException tryAlternateException = (STUNTryAlternateException)e.getException();
                        // Replaces the entry at the current index in the arguments' server list
                        // with the alternate server's address and port.
                        serverAllocateArgs.getServerAddresses()[serverAllocateArgs.getIndex()] = new TransportAddress(tryAlternateException.getAlternateServer().getIPAddress(), tryAlternateException.getAlternateServer().getPort());
                        attempt = 0;
                    }

                    // If we are unauthorized...
                    else if (isUnauthorizedException)
                    {
                        // then update the realm and nonce and try immediately.
                        STUNUnauthorizedException unauthorizedException = (STUNUnauthorizedException)e.getException();
                        if (unauthorizedException.getNonce() != null)
                        {
                            nonce = unauthorizedException.getNonce().getValue();
                        }
                        if (unauthorizedException.getRealm() != null)
                        {
                            realm = unauthorizedException.getRealm().getValue();
                        }
                        attempt = 0;
                    }

                    // Otherwise, assume it's a server error and perform the allocation again. Increase the attempt count.
                    else
                    {
                        attempt++;
                    }

                    // Serve up another request after a small delay to avoid spinning.
                    ManagedThread.sleep(20);
                    // The retry calls the four-argument overload directly, bypassing the completed
                    // check of the one-argument form. serverAllocateFailure checks completion
                    // again on each failure.
                    this.serverAllocate(serverAllocateArgs, attempt, nonce, realm);
                }
            }
        }
    }

    /**
     * Moves to the next server in the arguments' list and starts a fresh request there. Returns
     * false only when the list is used up; it returns true even when the new request was skipped
     * because the stream completed. Since serverAllocate calls back here for servers it cannot
     * use, a run of skipped servers is walked recursively.
     */
    private boolean serverAllocateNext(ICEServerAllocateArgs serverAllocateArgs) throws Exception
    {
        // If there is another server in the list...
        int serverAddressIndex = serverAllocateArgs.getIndex() + 1;
        if (serverAddressIndex >= ArrayExtensions.getLength(serverAllocateArgs.getServerAddresses()))
        {
            return false;
        }

        // then send a request to the next server.
        serverAllocateArgs.setIndex(serverAddressIndex);
        this.serverAllocate(serverAllocateArgs);
        return true;
    }

    /**
     * Turns a successful allocate response into a server-reflexive candidate from the mapped
     * address and a relayed candidate from the relayed address, both tied to the host candidate
     * and server. It then raises success and completion. A response from any address other than
     * the one targeted is handled like a failure of this server.
     */
    private void serverAllocateSuccess(ICESendRequestSuccessArgs e) throws Exception
    {
        ICEServerAllocateArgs serverAllocateArgs = (ICEServerAllocateArgs)e.getDynamicValue(this._serverAllocateArgsKey);
        e.unsetDynamicValue(this._serverAllocateArgsKey);
        // Debug any discarded packets.
        if (e.getDiscardedPacketCount() > 0)
        {
            
                Log.debugFormat("{0} packets discarded while allocating for {1} stream.", new String[]{fm.IntegerExtensions.toString(e.getDiscardedPacketCount()), this.getSdpMediaType()});
             
        }

        // Don't do anything if the remote end-point doesn't match the one to which we sent a request.
        if (!e.getRemoteAddress().equals(serverAllocateArgs.getServerAddress()))
        {
            // The mismatch takes the same next-server-or-failure path as a failed request.
            String message = fm.StringExtensions.format("TURN allocate response source {0} does not match targeted endpoint {1} for {2} stream.", e.getRemoteAddress().toString(), serverAllocateArgs.getServerAddress().toString(), this.getSdpMediaType());
            
                Log.debug(message);
             

            // If there is another server to which to send the request, then do so.
            if (!this.serverAllocateNext(serverAllocateArgs))
            {
                // Raise failure.
                this.raiseServerAllocateFailure(serverAllocateArgs, new Exception(message));

                // Raise complete.
                this.raiseServerAllocateComplete(serverAllocateArgs);
            }
        }

        // Otherwise...
        else
        {
            //  Obtain the nonce and realm (from the request, since the response needn't include them).
            STUNNonceAttribute nonce = e.getRequest().getNonce();
            // When the request carried no realm, the configured realm is used, and no nonce means
            // an empty string. Both are handed to the relayed candidate.
            STUNRealmAttribute realm = e.getRequest().getRealm();

            // Get the lifetime.
            STUNLifetimeAttribute lifetime = e.getResponse().getLifetime(); 

            // Parse the mapped address info.
            ICEUdpHostCandidate hostCandidate = serverAllocateArgs.getHostCandidate();
            STUNXorMappedAddressAttribute mappedAddress = e.getResponse().getXorMappedAddress();

            // Parse the relayed address info.
            // Some servers respond with the "any" IP address;
            // in that case, fill it in with the IP address of the server.
            STUNXorRelayedAddressAttribute relayedAddress = e.getResponse().getXorRelayedAddress();
            // An "any" relayed address cannot be used by the peer, so it is replaced with the
            // server's IP and the relayed port is kept.
            if (TransportAddress.isAny(relayedAddress.getIPAddress()))
            {
                relayedAddress.setIPAddress(serverAllocateArgs.getServerAddress().getIPAddress());
            }

            // Create the server reflexive candidate and associated relay candidate.
            ICEUdpServerReflexiveCandidate serverReflexiveCandidate = new ICEUdpServerReflexiveCandidate(mappedAddress.getIPAddress(), mappedAddress.getPort(), hostCandidate.getComponentId(), hostCandidate.getSdpMediaType(), hostCandidate.getMediaStreamIndex(), hostCandidate, serverAllocateArgs.getServerAddress());
            ICEUdpRelayedCandidate relayedCandidate = new ICEUdpRelayedCandidate(relayedAddress.getIPAddress(), relayedAddress.getPort(), hostCandidate.getComponentId(), hostCandidate.getSdpMediaType(), hostCandidate.getMediaStreamIndex(), hostCandidate, new TransportAddress(mappedAddress.getIPAddress(), mappedAddress.getPort()), serverAllocateArgs.getServerAddress(), lifetime.getLifetime(), serverAllocateArgs.getUsername(), (realm == null ? serverAllocateArgs.getRealm() : realm.getValue()), serverAllocateArgs.getPassword(), (nonce == null ? fm.StringExtensions.empty : nonce.getValue()));

            // Raise success.
            this.raiseServerAllocateSuccess(serverAllocateArgs, serverReflexiveCandidate, relayedCandidate);

            // Raise complete.
            this.raiseServerAllocateComplete(serverAllocateArgs);
        }
    }

    /**
     * Starts a fresh server: skips everything once completed, and otherwise starts at attempt 0
     * with no nonce.
     */
    private boolean serverBind(ICEServerBindArgs serverBindArgs) throws Exception
    {
        // Don't do anything if the agent has completed.
        if (this.getCompleted())
        {
            return false;
        }

        return this.serverBind(serverBindArgs, 0, null);
    }

    /**
     * Sends one STUN binding request from the host candidate to the current server, or skips to
     * the next server when the address is unresolved or of another family. Unlike allocation, it
     * sends no credentials and no message integrity; only a nonce from an earlier challenge is
     * echoed.
     */
    private boolean serverBind(ICEServerBindArgs serverBindArgs, int attempt, String nonce) throws Exception
    {
        // Don't perform a binding request if the server address could not be resolved or the
        // address families do not match.
        if (serverBindArgs.getServerAddress() == null || !fm.Global.equals(LocalNetwork.getAddressType(serverBindArgs.getHostCandidate().getIPAddress()), LocalNetwork.getAddressType(serverBindArgs.getServerAddress().getIPAddress())))
        {
            return this.serverBindNext(serverBindArgs);
        }
        else
        {
            // Compose the request.
            STUNBindingRequest stunRequest = new STUNBindingRequest();

            // If there was an error/challenge response from the last request,
            // then set the nonce value.
            if (!fm.StringExtensions.isNullOrEmpty(nonce))
            {
                stunRequest.setNonce(new STUNNonceAttribute(nonce));
            }

            // Send the request.
            final ICEMediaStream owner = this;
            ICESendRequestArgs sendRequestArgs = new ICESendRequestArgs(stunRequest, serverBindArgs.getServerAddress());
            sendRequestArgs.setAttempt(attempt);
            sendRequestArgs.setMaxAttempts(5);
            sendRequestArgs.setOnSuccess( new SingleAction<ICESendRequestSuccessArgs>() { public void invoke(ICESendRequestSuccessArgs e) {
                try {
                    owner.serverBindSuccess(e);
                } catch (Exception __ex) {}
            }});
            sendRequestArgs.setOnFailure( new SingleAction<ICESendRequestFailureArgs>() { public void invoke(ICESendRequestFailureArgs e) {
                try {
                    owner.serverBindFailure(e);
                } catch (Exception __ex) {}
            }});
            sendRequestArgs.setDynamicValue(this._serverBindArgsKey, serverBindArgs);
            serverBindArgs.getHostCandidate().getMessageBroker().sendRequest(sendRequestArgs);

            // Return true to indicate we attempted a binding request.
            return true;
        }
    }

    /**
     * Follows serverAllocateFailure for binding requests, with fewer cases. Stale nonce and
     * redirect retry at once with attempt 0, and server errors retry with the attempt count
     * raised. Other errors, or too many attempts, move to the next server or report failure and
     * completion.
     */
    private void serverBindFailure(ICESendRequestFailureArgs e) throws Exception
    {
        ICEServerBindArgs serverBindArgs = (ICEServerBindArgs)e.getDynamicValue(this._serverBindArgsKey);
        e.unsetDynamicValue(this._serverBindArgsKey);
        // Don't do anything if the agent has completed.
        if (!this.getCompleted())
        {
            // If we've attempted too many times, then raise failure.
            if (e.getAttempt() >= e.getMaxAttempts())
            {
                String message = fm.StringExtensions.format("STUN bind request to {0} from {1} for {2} stream failed after several attempts. {3}", new Object[]{serverBindArgs.getServerAddress().toString(), serverBindArgs.getHostCandidate().getIPAddress(), this.getSdpMediaType(), e.getException().getMessage()});
                
                    Log.debug(message);
                 

                // If there is another server to which to send the request, then do so.
                if (!this.serverBindNext(serverBindArgs))
                {
                    // Raise failure.
                    this.raiseServerBindFailure(serverBindArgs, new Exception(message, e.getException()));

                    // Raise complete.
                    this.raiseServerBindComplete(serverBindArgs);
                }
            }

            // Otherwise, retry the binding.
            else
            {
                // Obtain the nonce from the request.
                String nonce = null;
                STUNNonceAttribute nonceAttribute = e.getRequest().getNonce();
                if (nonceAttribute != null)
                {
                    nonce = nonceAttribute.getValue();
                }

                // Get some booleans.
                boolean isStaleNonceException = e.getException() instanceof STUNStaleNonceException;
                boolean isTryAlternateException = e.getException() instanceof STUNTryAlternateException;
                boolean isServerErrorException = e.getException() instanceof STUNServerErrorException;

                // If we didn't receive an expected error response...
                if (!isStaleNonceException && !isTryAlternateException && !isServerErrorException)
                {
                    String message = fm.StringExtensions.format("STUN bind request to {0} from {1} for {2} stream failed: {3}", new Object[]{serverBindArgs.getServerAddress().toString(), serverBindArgs.getHostCandidate().getIPAddress(), this.getSdpMediaType(), e.getException().getMessage()});
                    
                        Log.debug(message);
                     

                    // If there is another server to which to send the request, then do so.
                    if (!this.serverBindNext(serverBindArgs))
                    {
                        // Raise failure.
                        this.raiseServerBindFailure(serverBindArgs, new Exception(message, e.getException()));

                        // Raise complete.
                        this.raiseServerBindComplete(serverBindArgs);
                    }
                }

                // Otherwise, if we received an expected error response...
                else
                {
                    // If it's only a nonce refresh...
                    int attempt = e.getAttempt();
                    if (isStaleNonceException)
                    {
                        // then update the nonce
                        STUNStaleNonceException staleNonceException = (STUNStaleNonceException)e.getException();
                        nonce = staleNonceException.getNonce().getValue();

                        // and attempt immediately with the new nonce.
                        attempt = 0;
                    }

                    // Otherwise, if we were directed to an alternate server...
                    else if (isTryAlternateException)
                    {
                        // then mutate our server address and attempt immediately.
                        STUNTryAlternateException tryAlternateException = (STUNTryAlternateException)e.getException();
                        // The same in-place replacement of the current server entry as on the
                        // allocate path.
                        serverBindArgs.getServerAddresses()[serverBindArgs.getIndex()] = new TransportAddress(tryAlternateException.getAlternateServer().getIPAddress(), tryAlternateException.getAlternateServer().getPort());
                        attempt = 0;
                    }

                    // Otherwise, it's a server error; increase the attempt count.
                    else
                    {
                        attempt++;
                    }

                    // Serve up another request after a small delay to avoid spinning.
                    ManagedThread.sleep(20);
                    // As with allocation, the retry skips the completed check of the one-argument
                    // overload.
                    this.serverBind(serverBindArgs, attempt, nonce);
                }
            }
        }
    }

    /**
     * Same walk as serverAllocateNext: false only when no server is left after the current index.
     */
    private boolean serverBindNext(ICEServerBindArgs serverBindArgs) throws Exception
    {
        // If there is another server in the list...
        int serverAddressIndex = serverBindArgs.getIndex() + 1;
        if (serverAddressIndex >= ArrayExtensions.getLength(serverBindArgs.getServerAddresses()))
        {
            return false;
        }

        // then send a request to the next server.
        serverBindArgs.setIndex(serverAddressIndex);
        this.serverBind(serverBindArgs);
        return true;
    }

    /**
     * Builds a server-reflexive candidate from the response's XOR-mapped address, falling back to
     * the plain mapped address. If neither is present, the candidate gets a null IP and port 0. A
     * response from an unexpected source moves on to the next server as a failure.
     */
    private void serverBindSuccess(ICESendRequestSuccessArgs e) throws Exception
    {
        ICEServerBindArgs serverBindArgs = (ICEServerBindArgs)e.getDynamicValue(this._serverBindArgsKey);
        e.unsetDynamicValue(this._serverBindArgsKey);
        // Debug any discarded packets.
        if (e.getDiscardedPacketCount() > 0) {
                
                Log.debugFormat("{0} packets discarded while binding for {1} stream.", new String[]{fm.IntegerExtensions.toString(e.getDiscardedPacketCount()), this.getSdpMediaType()});
             
        }

        // Don't do anything if the remote end-point doesn't match the one to which we sent a request.
        if (!e.getRemoteAddress().equals(serverBindArgs.getServerAddress()))
        {
            String message = fm.StringExtensions.format("STUN bind response source {0} does not match targeted endpoint {1} for {2} stream.", e.getRemoteAddress().toString(), serverBindArgs.getServerAddress().toString(), this.getSdpMediaType());
            
                Log.debug(message);
             

            // If there is another server to which to send the request, then do so.
            if (!this.serverBindNext(serverBindArgs))
            {
                // Raise failure.
                this.raiseServerBindFailure(serverBindArgs, new Exception(message));

                // Raise complete.
                this.raiseServerBindComplete(serverBindArgs);
            }
        }

        // Otherwise...
        else
        {
            // Parse the mapped address info.
            String mappedIPAddress = null;
            int mappedPort = 0;
            ICEUdpHostCandidate hostCandidate = serverBindArgs.getHostCandidate();
            STUNXorMappedAddressAttribute xorMappedAddress = e.getResponse().getXorMappedAddress();
            if (xorMappedAddress != null)
            {
                mappedIPAddress = xorMappedAddress.getIPAddress();
                mappedPort = xorMappedAddress.getPort();
            }
            else
            {
                STUNMappedAddressAttribute mappedAddress = e.getResponse().getMappedAddress();
                if (mappedAddress != null)
                {
                    mappedIPAddress = mappedAddress.getIPAddress();
                    mappedPort = mappedAddress.getPort();
                }
            }
 
            // Create the server reflexive candidate.
            ICEUdpServerReflexiveCandidate serverReflexiveCandidate = new ICEUdpServerReflexiveCandidate(mappedIPAddress, mappedPort, hostCandidate.getComponentId(), hostCandidate.getSdpMediaType(), hostCandidate.getMediaStreamIndex(), hostCandidate, serverBindArgs.getServerAddress());

            // Raise success.
            this.raiseServerBindSuccess(serverBindArgs, serverReflexiveCandidate);

            // Raise complete.
            this.raiseServerBindComplete(serverBindArgs);
        }
    }

    void setBytesSentRTCP(long bytesSentRTCP)
    {
        this._bytesSentRTCP = bytesSentRTCP;
    }

    void setBytesSentRTP(long bytesSentRTP)
    {
        this._bytesSentRTP = bytesSentRTP;
    }

    /**
     * Like most property setters here, pushes the change to every component through
     * updateComponentProps().
     */
    void setCname(String cname)
    {
        this.__cname = cname;
        this.updateComponentProps();
    }

    private void setCompleted(boolean completed)
    {
        this._completed = completed;
    }

    /**
     * Sets the completed flag.
     */
    public void setCompleted()
    {
        // Components are marked first, then the stream flag that stops new bind and allocate
        // requests and their retries.
        for (ICEComponent component : this.getComponents())
        {
            component.setCompleted();
        }

        this.setCompleted(true);
    }

    /**
     * Wires each given component's events to this stream; a null array does nothing. The
     * constructor creates components without callbacks, so this must run before traffic is
     * expected.
     */
    public void setComponentCallbacks(ICEComponent[] components) throws Exception
    {
        if (components != null)
        {
            for (ICEComponent component : components)
            {
                this.setComponentCallbacks(component);
            }
        }
    }

    /**
     * Each callback wraps a process method in an anonymous class that swallows its exceptions, so
     * a failure in stream handling never reaches the component. The candidate callbacks are set
     * last, after the component's own.
     */
    private void setComponentCallbacks(ICEComponent component) throws Exception
    {
        // Set component callbacks.
        final ICEMediaStream owner = this;
        component.setOnRelayFailure( new EmptyAction() { public void invoke() {
            try {
                owner.processRelayFailure();
            } catch (Exception __ex) {}
        }});
        component.setOnDeadComponent( new EmptyAction() { public void invoke() {
            try {
                owner.processDeadComponent();
            } catch (Exception __ex) {}
        }});
        component.setOnSTUNRequest( new Action4<STUNMessage,ICECandidate,TransportAddress,Boolean>() { public void invoke(STUNMessage request, ICECandidate localCandidate, TransportAddress remoteAddress, Boolean relayed) {
            try {
                owner.processSTUNRequest(request, localCandidate, remoteAddress, relayed);
            } catch (Exception __ex) {}
        }});
        component.setOnRTCPPackets( new Action3<RTCPPacket[],ICECandidate,TransportAddress>() { public void invoke(RTCPPacket[] packets, ICECandidate localCandidate, TransportAddress remoteAddress) {
            try {
                owner.processRTCPPackets(packets, localCandidate, remoteAddress);
            } catch (Exception __ex) {}
        }});
        component.setOnRTPPacket( new Action3<RTPPacket,ICECandidate,TransportAddress>() { public void invoke(RTPPacket packet, ICECandidate localCandidate, TransportAddress remoteAddress) {
            try {
                owner.processRTPPacket(packet, localCandidate, remoteAddress);
            } catch (Exception __ex) {}
        }});
        component.setOnSCTPMessage( new DoubleAction<SCTPMessage,Integer>() { public void invoke(SCTPMessage message, Integer channelIndex) {
            try {
                owner.processSCTPMessage(message, channelIndex);
            } catch (Exception __ex) {}
        }});
        component.setOnDTLSEncryptionMode( new SingleAction<EncryptionMode>() { public void invoke(EncryptionMode encryptionMode) {
            try {
                owner.processDTLSEncryptionMode(encryptionMode);
            } catch (Exception __ex) {}
        }});
        component.setOnDTLSFinished( new EmptyAction() { public void invoke() {
            try {
                owner.processDTLSFinished();
            } catch (Exception __ex) {}
        }});
        component.setOnSCTPFinished( new EmptyAction() { public void invoke() {
            try {
                owner.processSCTPFinished();
            } catch (Exception __ex) {}
        }});
        component.setOnDTLSRemoteCertificate( new SingleAction<byte[]>() { public void invoke(byte[] remoteCertificate) {
            try {
                owner.processDTLSRemoteCertificate(remoteCertificate);
            } catch (Exception __ex) {}
        }});
        component.setCandidateCallbacks();
    }

    public void setComponentCallbacks() throws Exception
    {
        this.setComponentCallbacks(this.getComponents());
    }

    private void setComponents(ICEComponent[] components)
    {
        this._components = components;
    }

    /**
     * Stores the list object as given, so later appends by initializeEncryption(boolean) land in
     * that same list.
     */
    private void setCryptoAttributes(ArrayList<SDPCryptoAttribute> cryptoAttributes)
    {
        this.__cryptoAttributes = cryptoAttributes;
    }

    void setDeadStreamTimeout(int deadStreamTimeout)
    {
        this.__deadStreamTimeout = deadStreamTimeout;
        this.updateComponentProps();
    }

    private void setDirection(Direction direction)
    {
        this._direction = direction;
    }

    /**
     * Only sendReport checks this flag. Explicit sendRTCP calls and the BYE sent on close still
     * carry reports.
     */
    void setDisableAutomaticReports(boolean disableAutomaticReports)
    {
        this._disableAutomaticReports = disableAutomaticReports;
    }

    public void setDisabled(boolean disabled)
    {
        this._disabled = disabled;
    }

    void setDisableKeepAliveThread(boolean disableKeepAliveThread)
    {
        this.__disableKeepAliveThread = disableKeepAliveThread;
        this.updateComponentProps();
    }

    void setDtlsCertificate(Certificate dtlsCertificate)
    {
        this._dtlsCertificate = dtlsCertificate;
    }

    void setDtlsCipherSuites(CipherSuite[] dtlsCipherSuites)
    {
        this._dtlsCipherSuites = dtlsCipherSuites;
    }

    void setDtlsClientVersion(ProtocolVersion dtlsClientVersion)
    {
        this._dtlsClientVersion = dtlsClientVersion;
    }

    private void setDtlsLocalFingerprint(String dtlsLocalFingerprint)
    {
        this.__dtlsLocalFingerprint = dtlsLocalFingerprint;
        this.updateComponentProps();
    }

    private void setDtlsLocalFingerprintAlgorithm(String dtlsLocalFingerprintAlgorithm)
    {
        this.__dtlsLocalFingerprintAlgorithm = dtlsLocalFingerprintAlgorithm;
        this.updateComponentProps();
    }

    private void setDtlsRemoteFingerprint(String dtlsRemoteFingerprint)
    {
        this.__dtlsRemoteFingerprint = dtlsRemoteFingerprint;
        this.updateComponentProps();
    }

    private void setDtlsRemoteFingerprintAlgorithm(String dtlsRemoteFingerprintAlgorithm)
    {
        this.__dtlsRemoteFingerprintAlgorithm = dtlsRemoteFingerprintAlgorithm;
        this.updateComponentProps();
    }

    void setDtlsServerMaxVersion(ProtocolVersion dtlsServerMaxVersion)
    {
        this._dtlsServerMaxVersion = dtlsServerMaxVersion;
    }

    void setDtlsServerMinVersion(ProtocolVersion dtlsServerMinVersion)
    {
        this._dtlsServerMinVersion = dtlsServerMinVersion;
    }

    private void setEncryptionRole(EncryptionRole encryptionRole)
    {
        this._encryptionRole = encryptionRole;
    }

    /**
     * A null value turns off offering DTLS. Otherwise the fingerprint and hash function are stored
     * as the local fingerprint, each setter pushing them to the components.
     */
    private void setFingerprintAttribute(SDPFingerprintAttribute value)
    {
        // If no fingerprint was provided...
        if (value == null) {
            // then do not use DTLS.
                
                this.setOfferDtls(false);
             
        }

        // Otherwise, store the fingerprint.
        else {
                
                this.setDtlsLocalFingerprint(value.getFingerprint());
                this.setDtlsLocalFingerprintAlgorithm(value.getHashFunction());
             
        }
    }

    void setInboundPacketsLostRTP(int inboundPacketsLostRTP)
    {
        this._inboundPacketsLostRTP = inboundPacketsLostRTP;
    }

    private void setIndex(int index)
    {
        this.__index = index;
        this.updateComponentProps();
    }

    void setKeepAliveInterval(int keepAliveInterval)
    {
        this.__keepAliveInterval = keepAliveInterval;
        this.updateComponentProps();
    }

    private void setMultiplexRtpRtcp(boolean multiplexRtpRtcp)
    {
        this._multiplexRtpRtcp = multiplexRtpRtcp;
    }

    private void setOfferDtls(boolean offerDtls)
    {
        this._offerDtls = offerDtls;
    }

    void setOnDeadStream(SingleAction<ICEMediaStream> onDeadStream)
    {
        this._onDeadStream = onDeadStream;
    }

    void setOnDTLSFinished(EmptyAction onDTLSFinished)
    {
        this._onDTLSFinished = onDTLSFinished;
    }

    void setOnDTLSRemoteCertificate(SingleAction<byte[]> onDTLSRemoteCertificate)
    {
        this._onDTLSRemoteCertificate = onDTLSRemoteCertificate;
    }

    void setOnLocalCandidate(SingleAction<ICECandidate> onLocalCandidate)
    {
        this._onLocalCandidate = onLocalCandidate;
    }

    void setOnPeerClose(SingleAction<String> onPeerClose)
    {
        this._onPeerClose = onPeerClose;
    }

    void setOnRelayFailure(SingleAction<ICEMediaStream> onRelayFailure)
    {
        this._onRelayFailure = onRelayFailure;
    }

    void setOnRTCPPackets(Action4<RTCPPacket[], ICECandidate, TransportAddress, ICEMediaStream> onRTCPPackets)
    {
        this._onRTCPPackets = onRTCPPackets;
    }

    void setOnRTPPacket(Action5<RTPPacket, ICECandidate, TransportAddress, ICEMediaFormat, ICEMediaStream> onRTPPacket)
    {
        this._onRTPPacket = onRTPPacket;
    }

    void setOnSCTPFinished(EmptyAction onSCTPFinished)
    {
        this._onSCTPFinished = onSCTPFinished;
    }

    void setOnSCTPMessage(Action3<SCTPMessage, Integer, ICEMediaStream> onSCTPMessage)
    {
        this._onSCTPMessage = onSCTPMessage;
    }

    void setOnSendRTCPPackets(DoubleAction<RTCPPacket[], ICEMediaStream> onSendRTCPPackets)
    {
        this._onSendRTCPPackets = onSendRTCPPackets;
    }

    void setOnSTUNRequest(Action4<STUNMessage, ICECandidate, TransportAddress, Boolean> onSTUNRequest)
    {
        this._onSTUNRequest = onSTUNRequest;
    }

    void setOutboundPacketsLostRTP(int outboundPacketsLostRTP)
    {
        this._outboundPacketsLostRTP = outboundPacketsLostRTP;
    }

    void setPacketsSentRTCP(long packetsSentRTCP)
    {
        this._packetsSentRTCP = packetsSentRTCP;
    }

    void setPacketsSentRTP(long packetsSentRTP)
    {
        this._packetsSentRTP = packetsSentRTP;
    }

    void setPassword(String password)
    {
        this.__password = password;
        this.updateComponentProps();
    }

    void setPeerCname(String peerCname)
    {
        this.__peerCname = peerCname;
        this.updateComponentProps();
    }

    void setPeerPassword(String peerPassword)
    {
        this.__peerPassword = peerPassword;
        this.updateComponentProps();
    }

    void setPeerUsername(String peerUsername)
    {
        this.__peerUsername = peerUsername;
        this.updateComponentProps();
    }

    private void setProtocol(StreamProtocol protocol)
    {
        this.__protocol = protocol;
        this.updateComponentProps();
    }

    /**
     * Read by startHostCandidates, so it takes effect only if set before candidates are
     * discovered.
     */
    void setPublicIPAddresses(String[] publicIPAddresses)
    {
        this._publicIPAddresses = publicIPAddresses;
    }

    /**
     * A null remote fingerprint turns DTLS use off for this stream, not just the offer flag.
     * Otherwise the remote fingerprint and algorithm are stored and pushed to the components.
     */
    public void setRemoteFingerprintAttribute(SDPFingerprintAttribute value)
    {
        // If no fingerprint was provided...
        if (value == null) {
            // then do not use DTLS.
                
                this.setUseDtls(false); 
             
        }

        // Otherwise, store the fingerprint.
        else {
                
                this.setDtlsRemoteFingerprint(value.getFingerprint());
                this.setDtlsRemoteFingerprintAlgorithm(value.getHashFunction());
             
        }
    }

    void setRole(ICEAgentRole role)
    {
        this.__role = role;
        this.updateComponentProps();
    }

    void setRoundTripTime(double roundTripTime)
    {
        this._roundTripTime = roundTripTime;
    }

    private void setRtpMode(RtpMode rtpMode)
    {
        this._rtpMode = rtpMode;
    }

    private void setSctpChannelCount(int sctpChannelCount)
    {
        this.__sctpChannelCount = sctpChannelCount;
        this.updateComponentProps();
    }

    private void setSctpMaxMessageSize(long sctpMaxMessageSize)
    {
        this.__sctpMaxMessageSize = sctpMaxMessageSize;
        this.updateComponentProps();
    }

    private void setSctpPort(int sctpPort)
    {
        this.__sctpPort = sctpPort;
        this.updateComponentProps();
    }

    private void setSctpProtocol(String sctpProtocol)
    {
        this.__sctpProtocol = sctpProtocol;
        this.updateComponentProps();
    }

    private void setSdpMediaType(String sdpMediaType)
    {
        this.__sdpMediaType = sdpMediaType;
        this.updateComponentProps();
    }

    /**
     * Only records the length. The buffer array is allocated once in the constructor, so a later
     * change does not resize it.
     */
    void setSendNackBufferLength(int sendNackBufferLength)
    {
        this._sendNackBufferLength = sendNackBufferLength;
    }

    private void setServerAddresses(TransportAddress[] serverAddresses)
    {
        this._serverAddresses = serverAddresses;
    }

    void setSuppressPrivateCandidates(boolean suppressPrivateCandidates)
    {
        this.__suppressPrivateCandidates = suppressPrivateCandidates;
        this.updateComponentProps();
    }

    void setSuppressPublicCandidates(boolean suppressPublicCandidates)
    {
        this.__suppressPublicCandidates = suppressPublicCandidates;
        this.updateComponentProps();
    }

    void setSuppressRelayCandidates(boolean suppressRelayCandidates)
    {
        this.__suppressRelayCandidates = suppressRelayCandidates;
        this.updateComponentProps();
    }

    /**
     * Later packets with SSRC 0 and later RTCP packets pick up the new value; buffered packets
     * keep the old one.
     */
    void setSynchronizationSource(long synchronizationSource)
    {
        this._synchronizationSource = synchronizationSource;
    }

    void setTieBreaker(long tieBreaker)
    {
        this.__tieBreaker = tieBreaker;
        this.updateComponentProps();
    }

    private void setUseDtls(boolean useDtls)
    {
        this.__useDtls = useDtls;
        this.updateComponentProps();
    }

    void setUsername(String username)
    {
        this.__username = username;
        this.updateComponentProps();
    }

    /**
     * A non-null array makes createSocket use virtual sockets instead of real UDP sockets for
     * every later gathering.
     */
    void setVirtualAdapters(VirtualAdapter[] virtualAdapters)
    {
        this._virtualAdapters = virtualAdapters;
    }

    /**
     * Publishes host candidates in three passes: all are added to their components, then all are
     * announced, then each starts listening and begins discovery. No request goes out before every
     * candidate is registered. With server addresses it sends a STUN bind and a TURN allocate per
     * candidate. Configured public IP addresses produce server-reflexive candidates directly,
     * without any request.
     */
    private void startHostCandidates(ICEUdpHostCandidate[] hostCandidates) throws Exception
    {
        // Add host candidates to their components.
        for (ICEUdpHostCandidate hostCandidate : hostCandidates)
        {
            ICEComponent component = this.fetchComponentById(hostCandidate.getComponentId());
            component.addCandidate(hostCandidate, this.getRole());
        }

        // Raise callbacks for each host candidate.
        for (ICEUdpHostCandidate hostCandidate : hostCandidates)
        {
            this.raiseLocalCandidate(hostCandidate);
        }

        // Perform server reflexive and relay candidate discovery.
        for (ICEUdpHostCandidate hostCandidate : hostCandidates)
        {
            // Start listening.
            hostCandidate.getMessageBroker().startListening();

            // Discover server reflexive and relay candidates.
            if (ArrayExtensions.getLength(this.getServerAddresses()) > 0)
            {
                final ICEMediaStream owner = this;

                // Perform a binding (server reflexive) request.
                ICEServerBindArgs serverBindArgs = new ICEServerBindArgs(hostCandidate, this.getServerAddresses());
                serverBindArgs.setOnSuccess( new SingleAction<ICEServerBindSuccessArgs>() { public void invoke(ICEServerBindSuccessArgs e) {
                    try {
                        // Add a server-reflexive candidate.
                        owner.discoverCandidatesServerBindSuccess(e);
                    } catch (Exception __ex) {}
                }});
                this.serverBind(serverBindArgs);

                // Perform a allocation (relayed) request.
                ICEServerAllocateArgs serverAllocateArgs = new ICEServerAllocateArgs(hostCandidate, this.getServerAddresses(), this._turnUsernames, this._turnRealms, this._turnPasswords);
                serverAllocateArgs.setOnSuccess( new SingleAction<ICEServerAllocateSuccessArgs>() { public void invoke(ICEServerAllocateSuccessArgs e) {
                    try {
                        // Add a relayed and server-reflexive candidate.
                        owner.discoverCandidatesServerAllocateSuccess(e);
                    } catch (Exception __ex) {}
                }});
                this.serverAllocate(serverAllocateArgs);
            }

            // Add public IP address candidates if provided.
            if (this.getPublicIPAddresses() != null)
            {
                for (String publicIPAddress : this.getPublicIPAddresses())
                {
                    final ICEMediaStream owner = this;
                    // The public address is paired with the host candidate's own port.
                    TransportAddress serverAddress = new TransportAddress(publicIPAddress, hostCandidate.getPort());
                    ICEServerBindArgs serverBindArgs = new ICEServerBindArgs(hostCandidate, new TransportAddress[]{ serverAddress });
                    serverBindArgs.setOnSuccess( new SingleAction<ICEServerBindSuccessArgs>() { public void invoke(ICEServerBindSuccessArgs e) {
                        try {
                            // Add a server-reflexive candidate.
                            owner.discoverCandidatesServerBindSuccess(e);
                        } catch (Exception __ex) {}
                    }});
                    // The public address also serves as the candidate's server address, and the
                    // raise below invokes the onSuccess just set, so the usual redundancy check
                    // applies.
                    ICEUdpServerReflexiveCandidate serverReflexiveCandidate = new ICEUdpServerReflexiveCandidate(publicIPAddress, hostCandidate.getPort(), hostCandidate.getComponentId(), hostCandidate.getSdpMediaType(), hostCandidate.getMediaStreamIndex(), hostCandidate, serverAddress);
                    // The public address is known, so report the binding as successful without a request.
                    this.raiseServerBindSuccess(serverBindArgs, serverReflexiveCandidate);
                }
            }
        }
    }

    /**
     * Converts a local description of the stream to an SDP media description.
     *
     * @param mediaStream The stream to be converted.
     */
    public static SDPMediaDescription toSDPMediaDescription(ICEMediaStream mediaStream) throws Exception
    {
        // Build the media field.
        SDPMedia sdpMedia = null;
        // Writes a stream as an SDP media section. It holds the media line and connection data,
        // the ICE credentials, and direction and rtcp-mux for RTP. It then holds either
        // fingerprint and setup, or SDES crypto, followed by sctpmap for SCTP or rtpmap and an
        // ssrc cname for RTP. SCTP streams without a fingerprint are rejected.
        if (fm.Global.equals(mediaStream.getProtocol(), StreamProtocol.Sctp))
        {
            String transportProtocol = SDPSctpMedia.getDtlsSctpTransportProtocol();
            // A nonzero port (9 here, 1 for RTP below) marks the stream enabled, because
            // fromSDPMediaDescription reads port 0 as disabled.
            sdpMedia = new SDPSctpMedia(mediaStream.getSdpMediaType(), mediaStream.getDisabled() ? 0 : 9, transportProtocol, fm.IntegerExtensions.toString(mediaStream.getSctpPort()));
        }
        else
        {
            int[] formats = new int[ArrayExtensions.getLength(mediaStream.getMediaFormats())];
            for (int i = 0; i < ArrayExtensions.getLength(mediaStream.getMediaFormats()); i++)
            {
                formats[i] = mediaStream.getMediaFormats()[i].getRtpPayloadType();
            }
            // Either a DTLS fingerprint or SDES keys selects the secure form of the RTP transport
            // protocol name.
            boolean useSecureTransport = mediaStream.getFingerprintAttribute() != null || ArrayExtensions.getLength(mediaStream.getCryptoAttributes()) > 0;
            String transportProtocol = SDPRtpAvpMedia.fromRtpMode(mediaStream.getRtpMode(), useSecureTransport);
            sdpMedia = new SDPRtpAvpMedia(mediaStream.getSdpMediaType(), mediaStream.getDisabled() ? 0 : 1, transportProtocol, formats);
        }

        // Create the media description from the media field.
        SDPMediaDescription mediaDescription = new SDPMediaDescription(sdpMedia);

        // Configure a specific port for RTCP if needed.
        if (fm.Global.equals(mediaStream.getProtocol(), StreamProtocol.Rtp))
        {
            mediaDescription.addMediaAttribute(new SDPRtcpAttribute(1, "0.0.0.0"));
        }

        // Add the RTP (unused) address.
        mediaDescription.setConnectionData(new SDPConnectionData("0.0.0.0"));

        // Configure the ice-ufrag.
        mediaDescription.addMediaAttribute(new SDPIceUfragAttribute(mediaStream.getUsername()));

        // Configure the ice-pwd.
        mediaDescription.addMediaAttribute(new SDPIcePasswordAttribute(mediaStream.getPassword()));

        // Add direction for RTP.
        if (fm.Global.equals(mediaStream.getProtocol(), StreamProtocol.Rtp))
        {
            if (fm.Global.equals(mediaStream.getDirection(), Direction.SendReceive))
            {
                mediaDescription.addMediaAttribute(new SDPSendReceiveAttribute());
            }
            else if (fm.Global.equals(mediaStream.getDirection(), Direction.SendOnly))
            {
                mediaDescription.addMediaAttribute(new SDPSendOnlyAttribute());
            }
            else if (fm.Global.equals(mediaStream.getDirection(), Direction.ReceiveOnly))
            {
                mediaDescription.addMediaAttribute(new SDPReceiveOnlyAttribute());
            }
            else if (fm.Global.equals(mediaStream.getDirection(), Direction.Inactive))
            {
                mediaDescription.addMediaAttribute(new SDPInactiveAttribute());
            }
            if (mediaStream.getMultiplexRtpRtcp())
            {
                mediaDescription.addMediaAttribute(new SDPRtcpMuxAttribute());
            }
        }

        // Add the fingerprint if provided.
        SDPFingerprintAttribute fingerprintAttribute = mediaStream.getFingerprintAttribute();
        if (fingerprintAttribute != null)
        {
            mediaDescription.addMediaAttribute(fingerprintAttribute);

            // Default is written as actpass, which in SDP leaves the DTLS role open to the peer;
            // Active and Passive are written as they are.
            if (fm.Global.equals(mediaStream.getEncryptionRole(), EncryptionRole.Default))
            {
                mediaDescription.addMediaAttribute(new SDPSetupAttribute(SDPSetup.getActPass()));
            }

            else if (fm.Global.equals(mediaStream.getEncryptionRole(), EncryptionRole.Active))
            {
                mediaDescription.addMediaAttribute(new SDPSetupAttribute(SDPSetup.getActive()));
            }

            else if (fm.Global.equals(mediaStream.getEncryptionRole(), EncryptionRole.Passive))
            {
                mediaDescription.addMediaAttribute(new SDPSetupAttribute(SDPSetup.getPassive()));
            }
        }

        // SCTP streams require a fingerprint.
        else if (fm.Global.equals(mediaStream.getProtocol(), StreamProtocol.Sctp))
        {
            throw new Exception("SCTP streams must have a fingerprint attribute.");
        }

        // If no DTLS is being used, then if there is crypto (SDP Security Descriptions)...
        if (fingerprintAttribute == null)
        {
            // Add the crypto attributes in order.
            for (SDPCryptoAttribute cryptoAttribute : mediaStream.getCryptoAttributes())
            {
                // Crypto attributes are written only when there is no fingerprint, so a DTLS
                // stream never advertises SDES keys, even ones it generated.
                mediaDescription.addMediaAttribute(cryptoAttribute);
            }
        }

        // Process the SCTP-specific attributes if requested.
        if (fm.Global.equals(mediaStream.getProtocol(), StreamProtocol.Sctp))
        {
            // The stream count written is 1024, separate from the 65535 used when parsing.
            mediaDescription.addMediaAttribute(new SDPSctpMapAttribute(mediaStream.getSctpPort(), mediaStream.getSctpProtocol(), 1024));                        
        }

        // Otherwise, process the RTP-specific attributes if requested.
        else
        {
            // If there are no media formats/codecs specified...
            if (ArrayExtensions.getLength(mediaStream.getMediaFormats()) == 0)
            {
                // then log an error.
                Log.error(fm.StringExtensions.format("No media formats/codecs were defined for {0} stream!", mediaStream.getSdpMediaType()));
            }

            // Include payloads for each codec in order.
            for (ICEMediaFormat codec: mediaStream.getMediaFormats())
            {
                // Formats keep list order, the same order used for the payload types on the media
                // line above.
                mediaDescription.addMediaAttribute(new SDPRtpMapAttribute(codec.getRtpPayloadType(), codec.getEncodingName(), codec.getClockRate(), codec.getEncodingParameters()));
            }

            // Add an SSRC attribute with the CNAME.
            mediaDescription.addMediaAttribute(new SDPSsrcAttribute(mediaStream.getSynchronizationSource(), "cname", mediaStream.getCname()));
        }

        return mediaDescription;
    }

    /**
     * Converts this stream to an SDP media description.
     */
    public SDPMediaDescription toSDPMediaDescription() throws Exception
    {
        return ICEMediaStream.toSDPMediaDescription(this);
    }

    /**
     * Converts local descriptions of streams to SDP media descriptions.
     *
     * @param streams The streams to be converted.
     */
    public static SDPMediaDescription[] toSDPMediaDescriptions(ICEMediaStream[] streams) throws Exception
    {
        // Streams are converted in array order. The first one that throws, such as an SCTP stream
        // without a fingerprint, aborts the whole conversion.
        ArrayList<SDPMediaDescription> mediaDescriptions = new ArrayList<SDPMediaDescription>();
        for (ICEMediaStream stream : streams)
        {
                
                mediaDescriptions.add(ICEMediaStream.toSDPMediaDescription(stream));
             
        }

        return mediaDescriptions.toArray(new SDPMediaDescription[0]);
    }

    /**
     * Returns a string describing this ICEMediaStream.
     */
    @Override
    public String toString()
    {
        return this.getSdpMediaType();
    }

    /**
     * Updates the properties of each ICE component.
     */
    public void updateComponentProps()
    {
        // Pushes every stream-level setting to every component. Before the components exist the
        // array is null and nothing happens.
        this.updateComponentProps(this.getComponents());
    }

    /**
     * Copies each stream setting onto one component and then has it refresh its candidates.
     * Because the stream holds these values, a change made directly on a component is overwritten
     * by the next push.
     */
    private void updateComponentProps(ICEComponent component)
    {
        component.setRole(this.getRole());
        component.setUseDtls(this.getUseDtls());
        component.setMediaStreamIndex(this.getIndex());
        component.setCname(this.getCname());
        component.setUsername(this.getUsername());
        component.setPassword(this.getPassword());
        component.setTieBreaker(this.getTieBreaker());
        component.setDisableKeepAliveThread(this.getDisableKeepAliveThread());
        component.setSdpMediaType(this.getSdpMediaType());
        component.setDtlsLocalFingerprintAlgorithm(this.getDtlsLocalFingerprintAlgorithm());
        component.setDtlsLocalFingerprint(this.getDtlsLocalFingerprint());
        component.setDtlsRemoteFingerprintAlgorithm(this.getDtlsRemoteFingerprintAlgorithm());
        component.setDtlsRemoteFingerprint(this.getDtlsRemoteFingerprint());
        component.setProtocol(this.getProtocol());
        component.setSctpProtocol(this.getSctpProtocol());
        component.setSctpChannelCount(this.getSctpChannelCount());
        component.setSctpPort(this.getSctpPort());
        component.setSctpMaxMessageSize(this.getSctpMaxMessageSize());
        component.setSuppressPrivateCandidates(this.getSuppressPrivateCandidates());
        component.setSuppressPublicCandidates(this.getSuppressPublicCandidates());
        component.setSuppressRelayCandidates(this.getSuppressRelayCandidates());
        component.setKeepAliveInterval(this.getKeepAliveInterval());
        component.setDeadStreamTimeout(this.getDeadStreamTimeout());
        component.setMediaFormats(this.getMediaFormats());
        component.updateCandidateProps();
    }

    public void updateComponentProps(ICEComponent[] components)
    {
        if (components != null)
        {
            for (ICEComponent component : components)
            {
                this.updateComponentProps(component);
            }
        }
    }

    /**
     * Updates the DTLS encryption role of each ICE component.
     *
     * @param isServer True if the client is the server.
     */
    public void updateEncryption(boolean isServer)
    {
        // Matters only with DTLS: the DTLS server side becomes Passive and the client Active, and
        // each component updates its DTLS role to match.
        if (this.getUseDtls())
        {
            if (isServer)
            {
                this.setEncryptionRole(EncryptionRole.Passive);
            }
            else
            {
                this.setEncryptionRole(EncryptionRole.Active);
            }
            for (ICEComponent component : this.getComponents())
            {
                component.updateDtls(this.getEncryptionRole());
            }
        }
    }

    private void validateAppPacket(RTCPAppPacket rtcpAppPacket)
    {
        // Set the synchronization source.
        rtcpAppPacket.setSynchronizationSource(this.getSynchronizationSource());
    }

    /**
     * Replaces whatever sources the caller listed with this stream's SSRC alone.
     */
    private void validateByePacket(RTCPByePacket rtcpByePacket)
    {
        // Set the synchronization and contributing sources.
        rtcpByePacket.setSynchronizationAndContributingSources(new long[]{ this.getSynchronizationSource() });
    }

    /**
     * The media source is the remote SSRC learned from the first accepted RTP packet, or -1 if
     * none has arrived.
     */
    private void validateFeedbackPacket(RTCPFeedbackPacket rtcpFeedbackPacket)
    {
        // Set the packet sender synchronization source.
        rtcpFeedbackPacket.setPacketSenderSynchronizationSource(this.getSynchronizationSource());

        // Replace the media source synchronization source.
        rtcpFeedbackPacket.setMediaSourceSynchronizationSource(this._remoteSynchronizationSource);
    }

    /**
     * Fills each report block with receive statistics: remote SSRC, extended highest sequence,
     * cumulative and recent loss, jitter, and the LSR/DLSR pair from the last sender report. Only
     * fields still at -1 are filled, so values a caller set are kept. Before any RTP arrives, the
     * block is removed.
     */
    private void validateReportPacket(RTCPReportPacket rtcpReportPacket)
    {
        // Skip the report block if none are needed.
        if (rtcpReportPacket.getReportBlocks() == null)
        {
        }

        else if (this._maxReceivedPacketIndex == -1)
        {
            rtcpReportPacket.setReportBlock(null);
        }

        else
        {
            for (RTCPReportBlock reportBlock : rtcpReportPacket.getReportBlocks())
            {
                // Replace the source synchronization source.
                reportBlock.setSynchronizationSource(this._remoteSynchronizationSource);

                // Get a few things.
                long lastSenderReportNTPTimestamp = 0;
                long lastSenderReportTicks = 0;
                synchronized (this._receiveRTCPLock)
                {
                    lastSenderReportNTPTimestamp = this._lastSenderReportNTPTimestamp;
                    lastSenderReportTicks = this._lastSenderReportTicks;
                }

                // Compute the fraction lost.
                short fractionLost = 0;
                int cumulativeNumberOfPacketsLost = 0;
                long extendedHighestSequenceNumberReceived = 0;
                long interarrivalJitter = 0;
                synchronized (this._receiveRTPLock)
                {
                    extendedHighestSequenceNumberReceived = this._maxReceivedPacketIndex;
                    // Example: indexes 1000 through 1099 give 100 expected, and with 95 received,
                    // 5 are lost cumulatively.
                    long expectedPacketCount = this._maxReceivedPacketIndex - this._minReceivedPacketIndex + 1;
                    long packetCount = this._receivedPacketCount;
                    // The deltas against values saved at the previous report make the fraction
                    // cover only the interval since then. Saving the new values here means each
                    // validated report uses up its interval.
                    long expectedPacketCountDelta = expectedPacketCount - this._lastExpectedPacketCount;
                    this._lastExpectedPacketCount = expectedPacketCount;
                    long packetCountDelta = packetCount - this._lastReceivedPacketCount;
                    this._lastReceivedPacketCount = packetCount;
                    interarrivalJitter = (long)this._receiveJitter;
                    cumulativeNumberOfPacketsLost = (int)(expectedPacketCount - packetCount);
                    int cumulativeNumberOfPacketsLostDelta = (int)(expectedPacketCountDelta - packetCountDelta);

                    fractionLost = 0;
                    if (expectedPacketCountDelta != 0 && cumulativeNumberOfPacketsLostDelta > 0)
                    {
                        // The fraction is in 1/256 units, so 5 lost of 100 expected gives (5 << 8)
                        // / 100 = 12. When the loss delta is zero or negative, as with duplicates,
                        // the fraction stays 0.
                        fractionLost = (short)((cumulativeNumberOfPacketsLostDelta << 8) / expectedPacketCountDelta);
                    }
                }

                // Put the NTP timestamp in the middle-32 bit format.
                long lastSenderReportTimestamp = Binary.fromBytes32(Binary.toBytes64(lastSenderReportNTPTimestamp, false), 2, false);

                // Store the time since we saved the last received NTP timestamp.
                long delaySinceLastSenderReport = 0;
                if (lastSenderReportTicks > 0)
                {
                    long sample = (fm.DateExtensions.getTicks(fm.DateExtensions.getUtcNow()) - lastSenderReportTicks);
                    // 0.0065536 converts ticks (10,000,000 per second) into 1/65536 seconds, so
                    // 0.5 s, or 5,000,000 ticks, becomes 32768. Until a sender report arrives, LSR
                    // and DLSR both stay 0.
                    delaySinceLastSenderReport = (long)((double)sample * 0.0065536);
                }

                // Populate only the values that need populating.
                if (reportBlock.getFractionLost() == -1)
                {
                    reportBlock.setFractionLost(fractionLost);
                }

                if (reportBlock.getCumulativeNumberOfPacketsLost() == -1)
                {
                    reportBlock.setCumulativeNumberOfPacketsLost(cumulativeNumberOfPacketsLost);
                    // The cumulative loss is also kept as this stream's inbound loss figure.
                    this.setInboundPacketsLostRTP(cumulativeNumberOfPacketsLost);
                }

                if (reportBlock.getExtendedHighestSequenceNumberReceived() == -1)
                {
                    reportBlock.setExtendedHighestSequenceNumberReceived(extendedHighestSequenceNumberReceived);
                }

                if (reportBlock.getInterarrivalJitter() == -1)
                {
                    reportBlock.setInterarrivalJitter(interarrivalJitter);
                }

                if (reportBlock.getLastSenderReportTimestamp() == -1)
                {
                    reportBlock.setLastSenderReportTimestamp(lastSenderReportTimestamp);
                }
                if (reportBlock.getDelaySinceLastSenderReport() == -1)
                {
                    reportBlock.setDelaySinceLastSenderReport(delaySinceLastSenderReport);
                }
            }
        }
    }

    private void validateRrPacket(RTCPRrPacket rtcpRrPacket)
    {
        // Set the synchronization source.
        rtcpRrPacket.setSynchronizationSource(this.getSynchronizationSource());

        // Skip the report block if none are needed.
        if (rtcpRrPacket.getReportBlocks() == null)
        {
        }

        else
        {
            // Validate the report packet.
            this.validateReportPacket(rtcpRrPacket);
        }
    }

    private void validateSdesPacket(RTCPSdesPacket rtcpSdesPacket)
    {
        // Replace the synchronization source and CNAME.
        if (rtcpSdesPacket.getSourceDescriptionChunks() != null)
        {
            for (RTCPSourceDescriptionChunk sourceDescriptionChunk : rtcpSdesPacket.getSourceDescriptionChunks())
            {
                // Replace the synchronization source.
                sourceDescriptionChunk.setSynchronizationSource(this.getSynchronizationSource());

                // Replace the CNAME.
                if (sourceDescriptionChunk.getSourceDescriptionItems() != null)
                {
                    for (RTCPSourceDescriptionItem sourceDescriptionItem : sourceDescriptionChunk.getSourceDescriptionItems())
                    {
                        // Replace the text of the CNAME SDES item.
                        if (sourceDescriptionItem.getType() == this._sdesCnameType)
                        {
                            sourceDescriptionItem.setText(this.getCname());
                        }
                    }
                }
            }
        }
    }

    /**
     * Fills the sender fields that the caller left at 0. These are the NTP wall time, the matching
     * RTP timestamp extrapolated from the first sent packet, and the packet and octet counts read
     * under _sentCountsLock.
     */
    private void validateSrPacket(RTCPSrPacket rtcpSrPacket)
    {
        Date now = fm.DateExtensions.getUtcNow();

        // Get a few things.
        long sentPacketCount; long sentOctetCount;
        synchronized (this._sentCountsLock)
        {
            sentPacketCount = this._sentPacketCount;
            sentOctetCount = this._sentOctetCount;
        }

        // Set the SSRC.
        rtcpSrPacket.setSynchronizationSource(this.getSynchronizationSource());

        // Set the NTP timestamp.
        if (rtcpSrPacket.getNTPTimestamp() == 0)
        {
            rtcpSrPacket.setNTPTimestamp(NetworkTimeProtocol.dateTimeToNTP(now));
        }

        // Set the RTP timestamp.
        if (rtcpSrPacket.getRTPTimestamp() == 0)
        {
            // With nothing sent the RTP timestamp is 0. Otherwise elapsed ticks times clock units
            // per tick are added to the first timestamp: 8000 Hz over 2 s (20,000,000 ticks) adds
            // 16000.
            rtcpSrPacket.setRTPTimestamp(sentPacketCount == 0 ? 0 : ((long)((fm.DateExtensions.getTicks(now) - this._firstSendTicks) * this._sendRTPCyclesPerTick)) + this._firstSendRTPTimestamp);
        }

        // Set the packet count.
        if (rtcpSrPacket.getPacketCount() == 0)
        {
            rtcpSrPacket.setPacketCount(sentPacketCount);
        }

        // Set the octet count.
        if (rtcpSrPacket.getOctetCount() == 0)
        {
            rtcpSrPacket.setOctetCount(sentOctetCount);
        }

        // Skip the report block if none are needed.
        if (rtcpSrPacket.getReportBlocks() == null)
        {
        }

        else
        {
            // Validate the report packet.
            this.validateReportPacket(rtcpSrPacket);
        }
    }

    /**
     * Stores an encrypted RTP packet in a ring indexed by sequence number modulo the buffer
     * length. SRTP leaves the header unencrypted, so the sequence number is read from bytes 2 and
     * 3 of the stored data. A later packet that maps to the same slot replaces this one, and
     * readSentPacket detects that.
     */
    private void writeSentPacket(byte[] packet)
    {
        // Get the sequence number.
        int sequenceNumber = NetworkBuffer.fromData16(packet, 2);

        // Calculate the index.
        int index = sequenceNumber % ArrayExtensions.getLength(this.__sentPackets);
        this.__sentPackets[index] = packet;
    }

    /**
     * Weight of the previous average in the round-trip-time smoothing of processRTCPReportBlock.
     */
    private static double _roundTripTimeAlpha = 0.75;
    private boolean _completed;
    private ICEComponent[] _components;
    private long _bytesSentRTCP;
    private long _bytesSentRTP;
    private RtpMode _rtpMode;
    /**
     * Next outbound sequence number, 0..65535, used only for packets submitted without one.
     */
    private int _sendSequenceNumber;
    private long _packetsSentRTCP;
    private long _packetsSentRTP;
    private Object _sentCountsLock;
    private long _sentPacketCount;
    private long _sentOctetCount;
    private int _inboundPacketsLostRTP;
    private int _outboundPacketsLostRTP;
    private long _firstSendRTPTimestamp;
    private long _firstSendTicks;
    private double _sendRTPCyclesPerTick;
    private long _lastReportSent;
    private Object _lastReportLock;
    /**
     * Minimum ticks between automatic reports, checked by sendReportIfNeeded.
     */
    private int _reportIntervalInTicks;
    private boolean[] _sequenceNumberPlus;
    /**
     * Ring of encrypted sent RTP packets kept for NACK resends; its length is the NACK buffer
     * length.
     */
    private byte[][] __sentPackets;
    /**
     * Highest sequence number sent, -1 before the first send; it anchors the send and resend
     * windows.
     */
    private int _highestSentSequenceNumber;
    private byte _sdesCnameType;
    private String[] _turnUsernames;
    private String[] _turnRealms;
    private String[] _turnPasswords;
    /**
     * -1 until the first accepted RTP packet, which is also how processRTPPacket recognizes that
     * packet.
     */
    private long _remoteSynchronizationSource;
    private double _roundTripTime;
    private long _minReceivedPacketIndex;
    /**
     * -1 until RTP is received; getReport and validateReportPacket use that to decide whether
     * report blocks exist.
     */
    private long _maxReceivedPacketIndex;
    private long _receivedPacketCount;
    private long _lastReceivedPacketCount;
    private long _lastExpectedPacketCount;
    private long _lastReceiveTransit;
    private double _receiveJitter;
    private long _lastSenderReportNTPTimestamp;
    private long _lastSenderReportTicks;
    private long _minReceivedRTPTimestamp;
    private long _minReceivedTicks;
    private double _receiveRTPCyclesPerTick;
    private Object _receiveRTPLock;
    private Object _receiveRTCPLock;
    private int _nackReportingInterval;
    private int _nacksReceivedDuringInterval;
    private long _lastNackReportTicks;
    /**
     * 10000 ticks per millisecond, the unit every tick difference in this class is divided by.
     */
    private int _ticksPerMillisecond;
    /**
     * Highest sequence number in the current cycle and the rollover counter; together they turn
     * 16-bit sequence numbers into extended indexes.
     */
    private long _receivedHighestSequenceNumber;
    private long _receivedROC;
    /**
     * Components whose close has not completed yet, guarded by _closeLock.
     */
    private int _closeRemaining;
    private Object _closeLock;
    private VirtualAdapter[] _virtualAdapters;
    private String __cname;
    /**
     * Local crypto attributes, parsed from SDP or generated by initializeEncryption(boolean).
     */
    private ArrayList<SDPCryptoAttribute> __cryptoAttributes;
    private int __deadStreamTimeout;
    private Direction _direction;
    private boolean _disableAutomaticReports;
    private boolean _disabled;
    private boolean __disableKeepAliveThread;
    private Certificate _dtlsCertificate;
    private CipherSuite[] _dtlsCipherSuites;
    private ProtocolVersion _dtlsClientVersion;
    private String __dtlsLocalFingerprint;
    private String __dtlsLocalFingerprintAlgorithm;
    private String __dtlsRemoteFingerprint;
    private String __dtlsRemoteFingerprintAlgorithm;
    private ProtocolVersion _dtlsServerMaxVersion;
    private ProtocolVersion _dtlsServerMinVersion;
    /**
     * Offered or negotiated encryption modes; DTLS appends its chosen modes through
     * processDTLSEncryptionMode.
     */
    private ArrayList<EncryptionMode> __encryptionModes;
    private EncryptionRole _encryptionRole;
    private int __index;
    /**
     * Keys under which request arguments ride on ICESendRequestArgs from sending until the success
     * or failure callback.
     */
    private String _serverAllocateArgsKey;
    private String _serverBindArgsKey;
    private int __keepAliveInterval;
    private ArrayList<ICEMediaFormat> __mediaFormats;
    private boolean _multiplexRtpRtcp;
    private boolean _offerDtls;
    private SingleAction<ICEMediaStream> _onDeadStream;
    private SingleAction<ICEMediaStream> _onRelayFailure;
    private EmptyAction _onDTLSFinished;
    private SingleAction<byte[]> _onDTLSRemoteCertificate;
    private Action3<SCTPMessage, Integer, ICEMediaStream> _onSCTPMessage;
    private EmptyAction _onSCTPFinished;
    private SingleAction<ICECandidate> _onLocalCandidate;
    private SingleAction<String> _onPeerClose;
    private Action5<RTPPacket, ICECandidate, TransportAddress, ICEMediaFormat, ICEMediaStream> _onRTPPacket;
    private Action4<RTCPPacket[], ICECandidate, TransportAddress, ICEMediaStream> _onRTCPPackets;
    private Action4<STUNMessage, ICECandidate, TransportAddress, Boolean> _onSTUNRequest;
    private DoubleAction<RTCPPacket[], ICEMediaStream> _onSendRTCPPackets;
    private String __password;
    private String __peerCname;
    private String __peerPassword;
    private String __peerUsername;
    private StreamProtocol __protocol;
    private String[] _publicIPAddresses;
    private TransportAddress[] _serverAddresses;
    private ICEAgentRole __role;
    private String __sdpMediaType;
    private int _sendNackBufferLength;
    private boolean __suppressPrivateCandidates;
    private boolean __suppressPublicCandidates;
    private boolean __suppressRelayCandidates;
    private long _synchronizationSource;
    private long __tieBreaker;
    private boolean __useDtls;
    private String __username;
    /**
     * Package-visible: _maxQueuedPackets goes to each real UdpSocket, and _portMin and _portMax
     * bound the even ports gatherHostCandidates draws.
     */
    int _maxQueuedPackets = -1;
    int _portMin = -1;
    int _portMax = -1;
    private String __sctpProtocol;
    private int __sctpPort;
    private int __sctpChannelCount;
    private long __sctpMaxMessageSize;
}
