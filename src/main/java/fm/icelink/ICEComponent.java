package fm.icelink;

import fm.Action3;
import fm.Action4;
import fm.CallbackState;
import fm.DoubleAction;
import fm.EmptyAction;
import fm.Global;
import fm.Log;
import fm.SingleAction;
import fm.StringExtensions;
import fm.TimeoutTimer;

import java.util.ArrayList;

/**
 * A component of a media stream (RFC 5245, section 2): RTP, or RTCP when it is not multiplexed.
 * It holds the local and remote candidates, the check list of the pairs formed from them and
 * the valid list of the pairs that checks proved, and runs the checks the check thread hands it.
 * Once the agent locks the active pair, media goes over it and keep-alives and dead-stream
 * detection watch it. What arrives on the local candidates is sorted here: STUN requests go to
 * the media stream to be answered, RTP and RTCP are decrypted and raised, DTLS records go to the
 * component's DTLS transport, whose handshake starts once a pair is active and keys the
 * Encryptor (RFC 5764).
 */
class ICEComponent
{
	/**
	 * Retransmissions of a check before it fails (about 12 seconds).
	 */
	private static final int _checkMaxAttempts = 5;

	private int _id;
	private int _mediaStreamIndex;
	private String _sdpMediaType;
	private ICEAgentRole _role;
	/**
	 * The same value is sent in every check and keep-alive of this component.
	 */
	private long _tieBreaker;
	private String _cname;
	private String _username;
	private String _password;
	private int _keepAliveInterval;
	private int _deadStreamTimeout;
	private boolean _disableKeepAliveThread;
	private boolean _suppressPrivateCandidates;
	private boolean _suppressPublicCandidates;
	private boolean _suppressRelayCandidates;
	private StreamProtocol _protocol;
	private ICEMediaFormat[] _mediaFormats;
	/**
	 * Replaced by the DTLS handshake while receive threads read it, hence volatile.
	 */
	private volatile Encryptor _encryptor;

	// DTLS and SCTP settings
	private boolean _useDtls;
	private String _dtlsLocalFingerprint;
	private String _dtlsLocalFingerprintAlgorithm;
	private String _dtlsRemoteFingerprint;
	private String _dtlsRemoteFingerprintAlgorithm;
	private volatile EncryptionRole _encryptionRole;
	private String _sctpProtocol;
	private int _sctpChannelCount;
	private int _sctpPort;
	private long _sctpMaxMessageSize;
	private volatile ICEDtlsTransport _dtlsTransport;
	private volatile boolean _dtlsClient;
	private volatile SCTPAssociation _sctpAssociation;
	/**
	 * Leaves New only once, under the lock in startDtls, then becomes Completed or Failed.
	 */
	private volatile ICEDtlsHandshakeState _dtlsState = ICEDtlsHandshakeState.New;
	/**
	 * Running once DTLS completes on an SCTP stream, then whatever state the association reports.
	 */
	private ICESctpInitializationState _sctpState = ICESctpInitializationState.New;

	private EmptyAction _onDeadComponent;
	private EmptyAction _onRelayFailure;
	private Action4<STUNMessage, ICECandidate, TransportAddress, Boolean> _onSTUNRequest;
	private Action3<RTPPacket, ICECandidate, TransportAddress> _onRTPPacket;
	private Action3<RTCPPacket[], ICECandidate, TransportAddress> _onRTCPPackets;
	private DoubleAction<SCTPMessage, Integer> _onSCTPMessage;
	private SingleAction<EncryptionMode> _onDTLSEncryptionMode;
	private EmptyAction _onDTLSFinished;
	private EmptyAction _onSCTPFinished;
	private SingleAction<byte[]> _onDTLSRemoteCertificate;

	/**
	 * The receive counters wrap at 2^32, as 32-bit counters do.
	 */
	private long _bytesReceivedRTP;
	private long _packetsReceivedRTP;
	private long _bytesReceivedRTCP;
	private long _packetsReceivedRTCP;

	/**
	 * One lock for the candidates, check list and valid list, which is why the lists take it in.
	 */
	private Object _lock = new Object();
	private ArrayList<ICECandidate> _candidates = new ArrayList<ICECandidate>();
	/**
	 * Shared with the check list, which searches it without a copy.
	 */
	private ArrayList<ICECandidate> _remoteCandidates = new ArrayList<ICECandidate>();
	private ICECheckList _checkList = new ICECheckList(_lock, _remoteCandidates);
	private ICEValidList _validList = new ICEValidList(_lock);
	/**
	 * Read without the lock by sendRaw and the receive path.
	 */
	private volatile ICECandidatePair _activeCandidatePair;
	/**
	 * Once true, later nominations no longer change the active pair.
	 */
	private boolean _activeCandidatePairLocked;
	/**
	 * Set by check and also used by nominations from triggered requests, so the last value given
	 * is the one used.
	 */
	private volatile EmptyAction _concludeProcessing;
	/**
	 * Updated by every received datagram and STUN message; the dead stream check compares against
	 * it.
	 */
	private volatile long _lastReceived;
	private TimeoutTimer _deadStreamTimer;
	/**
	 * After this is set, new candidates are stored but no longer paired.
	 */
	private volatile boolean _completed;
	/**
	 * Checked by the receive, DTLS and timer paths, so nothing is raised once close has begun.
	 */
	private volatile boolean _closed;

	/**
	 * Component ids start at 1 (RTP); 2 is RTCP.
	 */
	public ICEComponent(int id)
	{
		_id = id;
	}

	public int getId()
	{
		return _id;
	}

	public int getMediaStreamIndex()
	{
		return _mediaStreamIndex;
	}

	public void setMediaStreamIndex(int mediaStreamIndex)
	{
		_mediaStreamIndex = mediaStreamIndex;
	}

	public String getSdpMediaType()
	{
		return _sdpMediaType;
	}

	public void setSdpMediaType(String sdpMediaType)
	{
		_sdpMediaType = sdpMediaType;
	}

	public void setRole(ICEAgentRole role)
	{
		_role = role;
	}

	/**
	 * The agent's tie-breaker, sent in ICE-CONTROLLING or ICE-CONTROLLED.
	 */
	public void setTieBreaker(long tieBreaker)
	{
		_tieBreaker = tieBreaker;
	}

	public void setCname(String cname)
	{
		_cname = cname;
	}

	/**
	 * The local ufrag.
	 */
	public void setUsername(String username)
	{
		_username = username;
	}

	/**
	 * The local ICE password.
	 */
	public void setPassword(String password)
	{
		_password = password;
	}

	public void setKeepAliveInterval(int keepAliveInterval)
	{
		_keepAliveInterval = keepAliveInterval;
	}

	/**
	 * Milliseconds without anything received, once the active pair is locked, after which the
	 * component is reported dead; 0 or less turns detection off.
	 */
	public void setDeadStreamTimeout(int deadStreamTimeout)
	{
		_deadStreamTimeout = deadStreamTimeout;
	}

	public void setDisableKeepAliveThread(boolean disableKeepAliveThread)
	{
		_disableKeepAliveThread = disableKeepAliveThread;
	}

	/**
	 * Suppressed local candidates are left out of the checks: host candidates only when
	 * server-reflexive ones (which check through their host) are suppressed too.
	 */
	public void setSuppressPrivateCandidates(boolean suppressPrivateCandidates)
	{
		_suppressPrivateCandidates = suppressPrivateCandidates;
	}

	public void setSuppressPublicCandidates(boolean suppressPublicCandidates)
	{
		_suppressPublicCandidates = suppressPublicCandidates;
	}

	public void setSuppressRelayCandidates(boolean suppressRelayCandidates)
	{
		_suppressRelayCandidates = suppressRelayCandidates;
	}

	public void setProtocol(StreamProtocol protocol)
	{
		_protocol = protocol;
	}

	public void setMediaFormats(ICEMediaFormat[] mediaFormats)
	{
		_mediaFormats = mediaFormats;
	}

	public Encryptor getEncryptor()
	{
		return _encryptor;
	}

	public void setEncryptor(Encryptor encryptor)
	{
		_encryptor = encryptor;
	}

	public long getBytesReceivedRTP()
	{
		return _bytesReceivedRTP;
	}

	public long getPacketsReceivedRTP()
	{
		return _packetsReceivedRTP;
	}

	public long getBytesReceivedRTCP()
	{
		return _bytesReceivedRTCP;
	}

	public long getPacketsReceivedRTCP()
	{
		return _packetsReceivedRTCP;
	}

	// DTLS and SCTP

	public void setUseDtls(boolean useDtls)
	{
		_useDtls = useDtls;
	}

	public void setDtlsLocalFingerprint(String dtlsLocalFingerprint)
	{
		_dtlsLocalFingerprint = dtlsLocalFingerprint;
	}

	public void setDtlsLocalFingerprintAlgorithm(String dtlsLocalFingerprintAlgorithm)
	{
		_dtlsLocalFingerprintAlgorithm = dtlsLocalFingerprintAlgorithm;
	}

	public void setDtlsRemoteFingerprint(String dtlsRemoteFingerprint)
	{
		_dtlsRemoteFingerprint = dtlsRemoteFingerprint;
	}

	public void setDtlsRemoteFingerprintAlgorithm(String dtlsRemoteFingerprintAlgorithm)
	{
		_dtlsRemoteFingerprintAlgorithm = dtlsRemoteFingerprintAlgorithm;
	}

	/**
	 * Keeps the encryption role (DTLS client unless passive) and makes the DTLS transport from the
	 * SRTP modes to offer, the certificate (a copy per component) and the versions and suites; it
	 * queues records until the handshake starts. The agent role plays no part in DTLS.
	 */
	public void initializeDtls(EncryptionRole encryptionRole, ICEAgentRole agentRole, EncryptionMode[] encryptionModes, Object certificate, CipherSuite[] cipherSuites, ProtocolVersion serverMinVersion, ProtocolVersion serverMaxVersion, ProtocolVersion clientVersion) throws Exception
	{
		_encryptionRole = encryptionRole;
		// The certificate must be a Certificate; anything else throws ClassCastException here.
		_dtlsTransport = new ICEDtlsTransport(this, (Certificate)certificate, cipherSuites, serverMinVersion, serverMaxVersion, clientVersion, encryptionModes);
	}

	/**
	 * Takes the encryption role the answer settled on.
	 */
	public void updateDtls(EncryptionRole encryptionRole)
	{
		_encryptionRole = encryptionRole;
	}

	public ICEDtlsHandshakeState getDtlsState()
	{
		return _dtlsState;
	}

	/**
	 * Starts the handshake once DTLS is on and a pair is active: as the client when the encryption
	 * role is not Passive.
	 */
	private void startDtls()
	{
		// Read before taking the lock so a null transport means DTLS was never initialized.
		ICEDtlsTransport transport = _dtlsTransport;
		synchronized (_lock)
		{
			// Only from New: repeated nominations and a closed component never start a second
			// handshake.
			if (!_useDtls || transport == null || _activeCandidatePair == null || _closed || !Global.equals(_dtlsState, ICEDtlsHandshakeState.New))
			{
				return;
			}
			// Set under the lock so two nominations racing here start only one handshake.
			_dtlsState = ICEDtlsHandshakeState.Running;
		}
		boolean client = !Global.equals(_encryptionRole, EncryptionRole.Passive);
		// Kept for SCTP, whose association takes its client side from the DTLS client.
		_dtlsClient = client;
		Log.debugFormat("Starting DTLS handshake as {0} for {1} stream component {2}.", client ? "client" : "server", _sdpMediaType, Integer.toString(_id));
		transport.start(client, _dtlsRemoteFingerprint, _dtlsRemoteFingerprintAlgorithm, _protocol);
	}

	/**
	 * The handshake is done: the Encryptor it keyed (none on an SCTP stream) takes over RTP and
	 * RTCP, then the mode, the peer's certificate (DER) and the end of the handshake are raised.
	 */
	void processDtlsSuccess(Encryptor encryptor, EncryptionMode encryptionMode, byte[] remoteCertificate)
	{
		Log.debugFormat("DTLS handshake completed for {0} stream component {1}.", _sdpMediaType, Integer.toString(_id));
		// Replaced before any handler runs, so handlers that send already use the keyed Encryptor.
		_encryptor = encryptor;
		SingleAction<EncryptionMode> onEncryptionMode = _onDTLSEncryptionMode;
		// No mode is raised without an Encryptor, as on an SCTP stream.
		if (onEncryptionMode != null && encryptor != null)
		{
			onEncryptionMode.invoke(encryptionMode);
		}
		SingleAction<byte[]> onRemoteCertificate = _onDTLSRemoteCertificate;
		if (onRemoteCertificate != null)
		{
			onRemoteCertificate.invoke(remoteCertificate);
		}
		// SCTP starts before Finished is raised, so a listener already sees it Running and waits
		// for it.
		if (Global.equals(_protocol, StreamProtocol.Sctp))
		{
			startSctp();
		}
		finishDtls(ICEDtlsHandshakeState.Completed);
	}

	/**
	 * The handshake failed (a certificate not matching the fingerprint, no common profile, a
	 * timeout or an alert from the peer): the agent takes the link down on Failed. Nothing is
	 * raised once the component is closed.
	 */
	void processDtlsFailure(Exception ex)
	{
		// Closing tears the handshake down, which must not be reported as a failure.
		if (!_closed)
		{
			Log.warn(StringExtensions.format("DTLS handshake failed for {0} stream component {1}.", _sdpMediaType, Integer.toString(_id)), ex);
			finishDtls(ICEDtlsHandshakeState.Failed);
		}
	}

	private void finishDtls(ICEDtlsHandshakeState state)
	{
		_dtlsState = state;
		EmptyAction onFinished = _onDTLSFinished;
		if (onFinished != null)
		{
			onFinished.invoke();
		}
	}

	/**
	 * Sends application data over the DTLS association (for SCTP, RFC 8261) once the handshake
	 * is done.
	 */
	void sendDtlsApplicationData(byte[] data) throws Exception
	{
		// Only used by the SCTP association, which exists only after a handshake succeeded.
		_dtlsTransport.sendApplicationData(data);
	}

	/**
	 * Starts the SCTP association over the DTLS association (RFC 8261): the DTLS client starts
	 * it, on the one SCTP port of the SDP. SCTP stays Running until it is established or fails,
	 * so the agent waits for it.
	 */
	private void startSctp()
	{
		_sctpState = ICESctpInitializationState.Running;
		// A one-element array lets the state callback reach the association it is passed to.
		SCTPAssociation[] association = new SCTPAssociation[1];
		// Both SCTP ports are the one port from the SDP.
		association[0] = new SCTPAssociation(_dtlsClient, _sctpPort, _sctpPort, _sctpChannelCount, _sctpMaxMessageSize, packet ->
		{
			try
			{
				sendDtlsApplicationData(packet);
			}
			catch (Exception ex)
			{
				// A send failure is only logged; the association carries on.
				Log.debug("Could not send SCTP packet.", ex);
			}
		}, (message, channelIndex) -> _onSCTPMessage.invoke(message, channelIndex), () ->
		{
			ICESctpInitializationState state = association[0].getState();
			// Raised only on a change, so repeated reports of the same state raise once.
			if (!Global.equals(state, _sctpState))
			{
				_sctpState = state;
				_onSCTPFinished.invoke();
			}
		});
		// Published before start, so application data arriving during start already reaches the
		// association.
		_sctpAssociation = association[0];
		association[0].start();
	}

	/**
	 * Each application-data record of the DTLS association, decrypted, is an SCTP packet.
	 */
	void processDtlsApplicationData(byte[] data)
	{
		SCTPAssociation association = _sctpAssociation;
		// Records that arrive before SCTP starts are dropped.
		if (association != null)
		{
			association.receive(data);
		}
	}

	public ICESctpInitializationState getSctpState()
	{
		return _sctpState;
	}

	public void setSctpProtocol(String sctpProtocol)
	{
		_sctpProtocol = sctpProtocol;
	}

	public void setSctpChannelCount(int sctpChannelCount)
	{
		_sctpChannelCount = sctpChannelCount;
	}

	public void setSctpPort(int sctpPort)
	{
		_sctpPort = sctpPort;
	}

	public void setSctpMaxMessageSize(long sctpMaxMessageSize)
	{
		_sctpMaxMessageSize = sctpMaxMessageSize;
	}

	/**
	 * Sends the message on the SCTP association; the args report success once the peer
	 * acknowledged it, failure when there is no association or it cannot carry the message.
	 */
	public void sendSCTP(SendSCTPArgs sendArgs)
	{
		SCTPAssociation association = _sctpAssociation;
		// Null until DTLS completes on an SCTP stream, and always null on other streams.
		if (association == null)
		{
			sendArgs.raiseFailure(null, null, new Exception("SCTP is not available on this link."));
		}
		else
		{
			association.send(sendArgs);
		}
	}

	// callbacks

	public void setOnDeadComponent(EmptyAction onDeadComponent)
	{
		_onDeadComponent = onDeadComponent;
	}

	public void setOnRelayFailure(EmptyAction onRelayFailure)
	{
		_onRelayFailure = onRelayFailure;
	}

	/**
	 * Receives each STUN Binding request with the local candidate it arrived on, its source and
	 * whether it came through a TURN relay; the media stream answers it.
	 */
	public void setOnSTUNRequest(Action4<STUNMessage, ICECandidate, TransportAddress, Boolean> onSTUNRequest)
	{
		_onSTUNRequest = onSTUNRequest;
	}

	public void setOnRTPPacket(Action3<RTPPacket, ICECandidate, TransportAddress> onRTPPacket)
	{
		_onRTPPacket = onRTPPacket;
	}

	public void setOnRTCPPackets(Action3<RTCPPacket[], ICECandidate, TransportAddress> onRTCPPackets)
	{
		_onRTCPPackets = onRTCPPackets;
	}

	public void setOnSCTPMessage(DoubleAction<SCTPMessage, Integer> onSCTPMessage)
	{
		_onSCTPMessage = onSCTPMessage;
	}

	public void setOnDTLSEncryptionMode(SingleAction<EncryptionMode> onDTLSEncryptionMode)
	{
		_onDTLSEncryptionMode = onDTLSEncryptionMode;
	}

	public void setOnDTLSFinished(EmptyAction onDTLSFinished)
	{
		_onDTLSFinished = onDTLSFinished;
	}

	public void setOnSCTPFinished(EmptyAction onSCTPFinished)
	{
		_onSCTPFinished = onSCTPFinished;
	}

	public void setOnDTLSRemoteCertificate(SingleAction<byte[]> onDTLSRemoteCertificate)
	{
		_onDTLSRemoteCertificate = onDTLSRemoteCertificate;
	}

	// candidates

	/**
	 * The local candidates, including peer-reflexive ones learned from check responses.
	 */
	public ICECandidate[] getCandidates()
	{
		synchronized (_lock)
		{
			return _candidates.toArray(new ICECandidate[0]);
		}
	}

	public ICECheckList getCheckList()
	{
		return _checkList;
	}

	public ICEValidList getValidList()
	{
		return _validList;
	}

	/**
	 * The pair media goes over: the nominated valid pair of highest priority, fixed once locked.
	 * Null until a pair is nominated.
	 */
	public ICECandidatePair getActiveCandidatePair()
	{
		return _activeCandidatePair;
	}

	/**
	 * Adds a local candidate and pairs it with the remote candidates.
	 */
	public void addCandidate(ICECandidate candidate, ICEAgentRole role)
	{
		synchronized (_lock)
		{
			// Callbacks are set before the candidate is visible in the list, so no other thread
			// sees it half set up.
			setCandidateCallbacks(candidate);
			_candidates.add(candidate);
			// Candidates that are not checked are still kept, to receive data and to serve as
			// bases.
			if (isChecked(candidate))
			{
				for (ICECandidate remoteCandidate : _remoteCandidates)
				{
					addCandidatePair(candidate, remoteCandidate, role);
				}
			}
		}
		// Refreshing begins outside the lock, after the candidate is paired.
		if (candidate instanceof ICEUdpRelayedCandidate)
		{
			((ICEUdpRelayedCandidate)candidate).startRefresh();
		}
	}

	/**
	 * Adds a remote candidate and pairs it with the local candidates; a second candidate with the
	 * same address is ignored.
	 */
	public void addRemoteCandidate(ICECandidate candidate)
	{
		synchronized (_lock)
		{
			// Addresses are compared by their bytes, so one address in two spellings is added
			// once.
			for (ICECandidate remoteCandidate : _remoteCandidates)
			{
				if (remoteCandidate.hasAddress(candidate.getIPAddress(), candidate.getPort()))
				{
					return;
				}
			}
			_remoteCandidates.add(candidate);
			for (ICECandidate localCandidate : _candidates)
			{
				if (isChecked(localCandidate))
				{
					// The stored role is used, so setRole must come before remote candidates
					// arrive.
					addCandidatePair(localCandidate, candidate, _role);
				}
			}
		}
	}

	/**
	 * Whether checks run from a local candidate. A server-reflexive candidate is replaced by its
	 * host, which makes its pairs redundant (RFC 5245, section 5.7.3); peer-reflexive ones only
	 * come from checks.
	 */
	private boolean isChecked(ICECandidate candidate)
	{
		if (candidate instanceof ICEUdpHostCandidate)
		{
			// A host candidate is checked unless both private and public candidates are
			// suppressed.
			return !(_suppressPrivateCandidates && _suppressPublicCandidates);
		}
		// Server-reflexive and peer-reflexive candidates are never checked from.
		return (candidate instanceof ICEUdpRelayedCandidate) && !_suppressRelayCandidates;
	}

	/**
	 * Pairs candidates of the same address family, unless the pair exists already or the
	 * component is completed.
	 */
	private void addCandidatePair(ICECandidate localCandidate, ICECandidate remoteCandidate, ICEAgentRole role)
	{
		AddressType addressType = LocalNetwork.getAddressType(localCandidate.getIPAddress());
		// An unparseable local address is never paired, and IPv4 only pairs with IPv4, IPv6 with
		// IPv6.
		if (_completed || Global.equals(addressType, AddressType.Unknown) || !Global.equals(addressType, LocalNetwork.getAddressType(remoteCandidate.getIPAddress())))
		{
			return;
		}
		ICECandidatePair pair = new ICECandidatePair(localCandidate, remoteCandidate);
		// An existing pair with the same local candidate and remote address wins; the new one is
		// dropped before its priority is computed.
		if (_checkList.findMatchingCandidatePair(pair) == null)
		{
			pair.assignPriority(role);
			pair.setKeepAliveInterval(_keepAliveInterval);
			_checkList.addCandidatePair(pair);
		}
	}

	/**
	 * Hands the component's settings and callbacks to its local candidates.
	 */
	public void setCandidateCallbacks()
	{
		for (ICECandidate candidate : getCandidates())
		{
			setCandidateCallbacks(candidate);
		}
	}

	private void setCandidateCallbacks(ICECandidate candidate)
	{
		final ICEComponent component = this;
		// Gives keep-alives and the check thread a way from the candidate back to its component.
		candidate.setComponent(this);
		candidate.setDisableKeepAliveThread(_disableKeepAliveThread);
		// Every local candidate gets this callback, including learned peer-reflexive ones, so
		// nominate can always invoke it.
		candidate.setOnNominatedPairFound(() -> component.updateActiveCandidatePair());
	}

	/**
	 * Pushes the settings the candidates use after a change on the component.
	 */
	public void updateCandidateProps()
	{
		for (ICECandidate candidate : getCandidates())
		{
			candidate.setDisableKeepAliveThread(_disableKeepAliveThread);
		}
	}

	// checks

	/**
	 * Sends the connectivity check of a pair (RFC 5245, section 7.1.2). The controlling agent
	 * nominates aggressively: every check of its carries USE-CANDIDATE. The conclude callback
	 * runs after each nomination.
	 */
	void check(final ICECandidatePair pair, final ICEAgentRole role, EmptyAction concludeProcessing)
	{
		// The last callback given is the one every later nomination runs.
		_concludeProcessing = concludeProcessing;
		// InProgress before sending, so the check thread does not hand the pair out again.
		pair.setState(ICECandidatePairState.InProgress);
		try
		{
			// USE-CANDIDATE goes out exactly when this side is controlling.
			ICESendRequestArgs args = new ICESendRequestArgs(createBindingRequest(pair, role, Global.equals(role, ICEAgentRole.Controlling)), getRemoteAddress(pair));
			// A check fails only after all five attempts got no response.
			args.setMaxAttempts(_checkMaxAttempts);
			final ICEComponent component = this;
			args.setOnSuccess(e -> component.checkSuccess(pair, e, role));
			args.setOnFailure(e ->
			{
				Log.debugFormat("Check failed for {0} stream: {1}. {2}", _sdpMediaType, pair.toString(), e.getException().getMessage());
				// Stays Failed until a request from the peer on the pair triggers a new check.
				pair.setState(ICECandidatePairState.Failed);
			});
			((ICEUdpCandidate)pair.getLocalCandidate()).sendRequest(args);
		}
		catch (Exception ex)
		{
			Log.debug("Could not send connectivity check.", ex);
			// A check that cannot be sent fails at once, without retries.
			pair.setState(ICECandidatePairState.Failed);
		}
	}

	/**
	 * A Binding request authenticated with the peer's password, with USERNAME
	 * "remote ufrag:local ufrag", PRIORITY (that of a peer-reflexive candidate of the local
	 * one) and the role with the tie-breaker (RFC 5245, section 7.1.2.1 to 7.1.2.3).
	 */
	private STUNBindingRequest createBindingRequest(ICECandidatePair pair, ICEAgentRole role, boolean useCandidate)
	{
		ICECandidate remote = pair.getRemoteCandidate();
		STUNBindingRequest request = new STUNBindingRequest();
		request.setUsername(new STUNUsernameAttribute(StringExtensions.format("{0}:{1}", remote.getUsername(), _username)));
		// 110 is the peer-reflexive type preference; with local preference 65535 on component 1
		// that is 1845493760 + 16776960 + 255 = 1862270975.
		request.setPriority(new STUNPriorityAttribute(ICECandidate.computePriority(110, pair.getLocalCandidate().getLocalPreference(), _id)));
		if (Global.equals(role, ICEAgentRole.Controlling))
		{
			request.setIceControlling(new STUNIceControllingAttribute(_tieBreaker));
			if (useCandidate)
			{
				request.setUseCandidate(new STUNUseCandidateAttribute());
			}
		}
		else
		{
			request.setIceControlled(new STUNIceControlledAttribute(_tieBreaker));
		}
		// Keyed with the peer's password, which the peer checks against its own.
		request.setMessageIntegrity(new STUNMessageIntegrityAttribute(STUN.createShortTermKey(remote.getPassword())));
		// FINGERPRINT lets the peer tell this STUN message from media arriving on the same port.
		request.setFingerprint(new STUNFingerprintAttribute());
		return request;
	}

	private static TransportAddress getRemoteAddress(ICECandidatePair pair)
	{
		return new TransportAddress(pair.getRemoteCandidate().getIPAddress(), pair.getRemoteCandidate().getPort());
	}

	/**
	 * A response from the address checked, signed with the peer's password, makes the pair
	 * succeed (RFC 5245, section 7.1.3). Its valid pair is nominated when the check carried
	 * USE-CANDIDATE or the peer sent that on the pair.
	 */
	private void checkSuccess(ICECandidatePair pair, ICESendRequestSuccessArgs e, ICEAgentRole role)
	{
		ICECandidate remote = pair.getRemoteCandidate();
		STUNMessage response = e.getResponse();
		STUNMessageIntegrityAttribute messageIntegrity = response.getMessageIntegrity();
		// The response must come from the exact address checked, carry MESSAGE-INTEGRITY and
		// verify with the peer's password; anything else fails the pair.
		if (!remote.hasAddress(e.getRemoteAddress().getIPAddress(), e.getRemoteAddress().getPort()) || messageIntegrity == null || !messageIntegrity.isValid(STUN.createShortTermKey(remote.getPassword())))
		{
			Log.debugFormat("Check failed for {0} stream: {1}. Response from {2} is not valid.", _sdpMediaType, pair.toString(), e.getRemoteAddress().toString());
			pair.setState(ICECandidatePairState.Failed);
			return;
		}
		ICECandidatePair validPair = createValidPair(pair, response.getXorMappedAddress(), role);
		synchronized (_lock)
		{
			// The pair, its valid pair and the valid list change together under the lock.
			pair.setValidPair(validPair);
			validPair.setState(ICECandidatePairState.Succeeded);
			pair.setState(ICECandidatePairState.Succeeded);
			// Pairs compare by identity, so a valid pair that several checks yield is listed once.
			if (!_validList._candidatePairs.contains(validPair))
			{
				_validList._candidatePairs.add(validPair);
			}
		}
		Log.debugFormat("Check succeeded for {0} stream: {1}.", _sdpMediaType, validPair.toString());
		// The controlling side nominates on its own check; the controlled side once the peer has
		// sent USE-CANDIDATE on the pair.
		if (e.getRequest().getUseCandidate() != null || pair.getUseCandidateReceived())
		{
			nominate(validPair);
		}
	}

	/**
	 * The valid pair of a check (RFC 5245, section 7.1.3.2.2): the local candidate with the
	 * mapped address and the remote candidate. A mapped address no local candidate has is a new
	 * local peer-reflexive candidate (section 7.1.3.2.1).
	 */
	private ICECandidatePair createValidPair(ICECandidatePair pair, STUNXorMappedAddressAttribute mappedAddress, ICEAgentRole role)
	{
		ICECandidate local = pair.getLocalCandidate();
		// With no mapped address, or the one checked from, the pair is its own valid pair.
		if (mappedAddress == null || local.hasAddress(mappedAddress.getIPAddress(), mappedAddress.getPort()))
		{
			return pair;
		}
		synchronized (_lock)
		{
			ICECandidate mappedLocal = null;
			// The scan keeps the last local candidate with the mapped address.
			for (ICECandidate candidate : _candidates)
			{
				if (candidate.hasAddress(mappedAddress.getIPAddress(), mappedAddress.getPort()))
				{
					mappedLocal = candidate;
				}
			}
			if (mappedLocal == null)
			{
				// The new peer-reflexive candidate has the checked candidate as its base, so it
				// sends through that socket.
				mappedLocal = new ICEUdpPeerReflexiveCandidate(mappedAddress.getIPAddress(), mappedAddress.getPort(), _id, _sdpMediaType, _mediaStreamIndex, (ICEUdpCandidate)local);
				setCandidateCallbacks(mappedLocal);
				_candidates.add(mappedLocal);
				Log.debugFormat("Learned local peer reflexive candidate {0} for {1} stream.", mappedLocal.toString(), _sdpMediaType);
			}
			ICECandidate remote = pair.getRemoteCandidate();
			// An existing pair is reused: the check-list pair, replaced by a valid-list pair with
			// the same candidates.
			ICECandidatePair validPair = _checkList.findCandidatePair(mappedLocal, remote.getIPAddress(), remote.getPort());
			for (ICECandidatePair candidatePair : _validList._candidatePairs)
			{
				if (candidatePair.getLocalCandidate() == mappedLocal && candidatePair.getRemoteCandidate() == remote)
				{
					validPair = candidatePair;
				}
			}
			if (validPair == null)
			{
				// A new valid pair goes only into the valid list, never into the check list.
				validPair = new ICECandidatePair(mappedLocal, remote);
				validPair.assignPriority(role);
				// The new pair takes the interval of the pair that was checked.
				validPair.setKeepAliveInterval(pair.getKeepAliveInterval());
			}
			return validPair;
		}
	}

	private void nominate(ICECandidatePair validPair)
	{
		validPair.setNominated(true);
		// Updates the active pair, which may start the DTLS handshake.
		validPair.getLocalCandidate().getOnNominatedPairFound().invoke();
		EmptyAction concludeProcessing = _concludeProcessing;
		if (concludeProcessing != null)
		{
			// Runs after every nomination, so it may run many times.
			concludeProcessing.invoke();
		}
	}

	/**
	 * Makes the nominated valid pair of highest priority the active pair, unless it is locked.
	 */
	private void updateActiveCandidatePair()
	{
		synchronized (_lock)
		{
			if (_activeCandidatePairLocked)
			{
				return;
			}
			for (ICECandidatePair pair : _validList._candidatePairs)
			{
				// Strictly greater: a pair of equal priority does not replace the active one.
				if (pair.getNominated() && (_activeCandidatePair == null || pair.getPriority() > _activeCandidatePair.getPriority()))
				{
					_activeCandidatePair = pair;
				}
			}
		}
		// Outside the lock; it returns at once unless DTLS is still New and a pair is active.
		startDtls();
	}

	/**
	 * Fixes the active pair (the best valid pair if none was nominated) and starts watching for
	 * a dead stream.
	 */
	public void lockActiveCandidatePair()
	{
		synchronized (_lock)
		{
			if (_activeCandidatePairLocked)
			{
				return;
			}
			for (ICECandidatePair pair : _validList._candidatePairs)
			{
				// A nominated active pair stays; otherwise the best valid pair replaces one that
				// was not nominated. With an empty valid list the active pair stays null.
				if (_activeCandidatePair == null || (!_activeCandidatePair.getNominated() && pair.getPriority() > _activeCandidatePair.getPriority()))
				{
					_activeCandidatePair = pair;
				}
			}
			// Locked even without a pair, so later nominations no longer change it.
			_activeCandidatePairLocked = true;
		}
		if (_activeCandidatePair != null)
		{
			Log.debugFormat("Active candidate pair for {0} stream component {1}: {2}.", _sdpMediaType, Integer.toString(_id), _activeCandidatePair.toString());
		}
		// Counts the dead stream timeout from the lock, not from traffic during the checks.
		_lastReceived = System.currentTimeMillis();
		scheduleDeadStreamCheck();
	}

	/**
	 * Marks processing as done: candidates arriving later are no longer paired.
	 */
	public void setCompleted()
	{
		_completed = true;
	}

	/**
	 * Sends a keep-alive on a pair: a Binding request like a check, without USE-CANDIDATE.
	 */
	void sendKeepAlive(ICECandidatePair pair) throws Exception
	{
		ICESendRequestArgs args = new ICESendRequestArgs(createBindingRequest(pair, _role, false), getRemoteAddress(pair));
		// One attempt only: a lost keep-alive is not retried, and the next tick sends another.
		args.setMaxAttempts(1);
		((ICEUdpCandidate)pair.getLocalCandidate()).sendRequest(args);
	}

	// sending and receiving

	/**
	 * Sends data over the active pair. Returns the byte count, -1 when the socket is closed and
	 * 0 when there is no active pair yet.
	 */
	public int sendRaw(byte[] data) throws Exception
	{
		// Read once, since the active pair can change until it is locked.
		ICECandidatePair pair = _activeCandidatePair;
		if (pair == null)
		{
			return 0;
		}
		return ((ICEUdpCandidate)pair.getLocalCandidate()).sendData(data, getRemoteAddress(pair));
	}

	/**
	 * The local candidate data arrived on: the host candidate, or its relayed candidate when the
	 * data came through the TURN server.
	 */
	private ICECandidate getLocalCandidate(ICEUdpHostCandidate hostCandidate, boolean relayed)
	{
		if (relayed)
		{
			synchronized (_lock)
			{
				for (ICECandidate candidate : _candidates)
				{
					// Host candidates are compared by identity.
					if (candidate instanceof ICEUdpRelayedCandidate && ((ICEUdpRelayedCandidate)candidate).getHostCandidate() == hostCandidate)
					{
						return candidate;
					}
				}
			}
		}
		return hostCandidate;
	}

	/**
	 * Handles data that is not STUN (RFC 5764, section 5.1.2): a first byte of 128 to 191 is RTP
	 * or RTCP, told apart by the payload type (RFC 5761, section 4: 64 to 95 is RTCP), 20 to 63 is
	 * DTLS, which goes to the DTLS transport (and is dropped without one).
	 */
	void processData(ICEUdpHostCandidate hostCandidate, byte[] data, TransportAddress address, boolean relayed)
	{
		// Any datagram counts as traffic, even one that is then dropped.
		_lastReceived = System.currentTimeMillis();
		Encryptor encryptor = _encryptor;
		ICEDtlsTransport dtlsTransport = _dtlsTransport;
		// Datagrams shorter than two bytes get 0, which matches neither range, so data[1] below
		// always exists.
		int first = (data.length > 1) ? (data[0] & 0xFF) : 0;
		if (!_closed && dtlsTransport != null && first >= 20 && first <= 63)
		{
			// No return here: a DTLS record has a first byte under 128, so the test below drops it
			// from the RTP path.
			dtlsTransport.processRecord(data);
		}
		// Until DTLS keys an Encryptor, RTP and RTCP are dropped.
		if (_closed || encryptor == null || first < 128 || first > 191)
		{
			return;
		}
		try
		{
			ICECandidate localCandidate = getLocalCandidate(hostCandidate, relayed);
			// RTCP packet types 200 to 204 mask to 72 to 76; for example 200 (sender report)
			// becomes 72.
			int payloadType = data[1] & 0x7F;
			if (payloadType >= 64 && payloadType <= 95)
			{
				RTCPPacket[] packets = encryptor.decryptRTCP(data);
				// Null means the Encryptor rejected the packet; it is neither counted nor raised.
				if (packets != null)
				{
					// Wraps at 2^32 as the counters promise.
					_bytesReceivedRTCP = (_bytesReceivedRTCP + data.length) % 4294967296L;
					_packetsReceivedRTCP = (_packetsReceivedRTCP + 1) % 4294967296L;
					Action3<RTCPPacket[], ICECandidate, TransportAddress> onRTCPPackets = _onRTCPPackets;
					if (onRTCPPackets != null)
					{
						onRTCPPackets.invoke(packets, localCandidate, address);
					}
				}
			}
			else
			{
				RTPPacket packet = encryptor.decryptRTP(data);
				if (packet != null)
				{
					_bytesReceivedRTP = (_bytesReceivedRTP + data.length) % 4294967296L;
					_packetsReceivedRTP = (_packetsReceivedRTP + 1) % 4294967296L;
					Action3<RTPPacket, ICECandidate, TransportAddress> onRTPPacket = _onRTPPacket;
					if (onRTPPacket != null)
					{
						onRTPPacket.invoke(packet, localCandidate, address);
					}
				}
			}
		}
		catch (Exception ex)
		{
			Log.debug("Could not process received packet.", ex);
		}
	}

	/**
	 * Raises a Binding request for the media stream to answer; the agent then finds or adds its
	 * pair. Afterwards a Failed pair is checked again (a triggered check, RFC 5245, section
	 * 7.2.1.4), and a pair whose check succeeded while USE-CANDIDATE was being noted is nominated.
	 */
	void processSTUNRequest(ICEUdpHostCandidate hostCandidate, STUNMessage request, TransportAddress address, boolean relayed)
	{
		_lastReceived = System.currentTimeMillis();
		ICECandidate localCandidate = getLocalCandidate(hostCandidate, relayed);
		Action4<STUNMessage, ICECandidate, TransportAddress, Boolean> onSTUNRequest = _onSTUNRequest;
		// When closed or without a handler, the request is neither answered nor followed by a
		// triggered check.
		if (_closed || onSTUNRequest == null)
		{
			return;
		}
		// Raised before the lookup, since handling the request may add the pair looked up next.
		onSTUNRequest.invoke(request, localCandidate, address, relayed);
		ICECandidatePair pair = _checkList.findCandidatePair(localCandidate, address.getIPAddress(), address.getPort());
		if (pair != null)
		{
			ICECandidatePair validPair = pair.getValidPair();
			// Failed goes back to Waiting, so the check thread checks the pair again.
			if (Global.equals(pair.getState(), ICECandidatePairState.Failed))
			{
				pair.setState(ICECandidatePairState.Waiting);
			}
			else if (pair.getUseCandidateReceived() && validPair != null && !validPair.getNominated())
			{
				// Nominates a pair whose check succeeded before USE-CANDIDATE was noted, which
				// checkSuccess could not nominate then.
				nominate(validPair);
			}
		}
	}

	/**
	 * Notes a Binding response as traffic.
	 */
	void processSTUNResponse()
	{
		_lastReceived = System.currentTimeMillis();
	}

	/**
	 * A relayed candidate lost its allocation; that is a failure when the active pair uses it.
	 */
	void processRelayFailure(ICEUdpRelayedCandidate relayedCandidate)
	{
		ICECandidatePair pair = _activeCandidatePair;
		EmptyAction onRelayFailure = _onRelayFailure;
		// Also when the active local candidate is peer-reflexive with the relayed candidate as its
		// base.
		if (pair != null && onRelayFailure != null && (pair.getLocalCandidate() == relayedCandidate || pair.getLocalCandidate().getBaseCandidate() == relayedCandidate))
		{
			onRelayFailure.invoke();
		}
	}

	private void scheduleDeadStreamCheck()
	{
		if (_deadStreamTimeout > 0 && !_closed)
		{
			final ICEComponent component = this;
			synchronized (_lock)
			{
				// Polls at most once a second: with a 5000 ms timeout, death is seen 5000 to 6000
				// ms after the last traffic; 300 ms polls every 300 ms.
				_deadStreamTimer = startTimer(Math.min(_deadStreamTimeout, 1000), () -> component.checkDeadStream());
			}
		}
	}

	private void checkDeadStream()
	{
		if (_closed)
		{
			return;
		}
		// Exactly the timeout still counts as alive.
		if (System.currentTimeMillis() - _lastReceived <= _deadStreamTimeout)
		{
			scheduleDeadStreamCheck();
			return;
		}
		// Reported once: after reporting, no further check is scheduled.
		Log.warnFormat("Nothing received for {0} ms on {1} stream component {2}.", Integer.toString(_deadStreamTimeout), _sdpMediaType, Integer.toString(_id));
		EmptyAction onDeadComponent = _onDeadComponent;
		if (onDeadComponent != null)
		{
			onDeadComponent.invoke();
		}
	}

	/**
	 * Ends the SCTP association, then the DTLS association (with a close_notify unless the peer
	 * closed), stops the keep-alives and timers and closes the local candidates' sockets, then
	 * runs the callback.
	 */
	public void close(String reason, boolean peerClosed, CallbackState callbackState)
	{
		// SCTP closes first, since its shutdown is sent over the DTLS association closed next.
		SCTPAssociation association = _sctpAssociation;
		if (association != null)
		{
			association.close();
		}
		ICEDtlsTransport dtlsTransport = _dtlsTransport;
		if (dtlsTransport != null)
		{
			// close_notify only when the peer did not close first.
			dtlsTransport.close(!peerClosed);
		}
		ArrayList<ICECandidatePair> pairs;
		synchronized (_lock)
		{
			// Set under the lock, where startDtls also reads it, so no handshake starts after
			// this.
			_closed = true;
			if (_deadStreamTimer != null)
			{
				_deadStreamTimer.stop();
			}
			// A copy under the lock; keep-alives stop outside it, since stopKeepAlive takes each
			// pair's own lock.
			pairs = new ArrayList<ICECandidatePair>(_validList._candidatePairs);
		}
		for (ICECandidatePair pair : pairs)
		{
			pair.stopKeepAlive();
		}
		for (ICECandidate candidate : getCandidates())
		{
			((ICEUdpCandidate)candidate).close();
		}
		if (callbackState != null)
		{
			callbackState.execute();
		}
	}

	/**
	 * Starts a one-shot timer running the action after timeout milliseconds.
	 */
	static TimeoutTimer startTimer(int timeout, EmptyAction action)
	{
		// The timer's state argument is ignored.
		TimeoutTimer timer = new TimeoutTimer(state -> action.invoke(), null);
		try
		{
			timer.start(timeout);
		}
		catch (Exception ex)
		{
			// Only logged: the returned timer never fires, and a chain built on it ends.
			Log.error("Could not start timer.", ex);
		}
		return timer;
	}
}
