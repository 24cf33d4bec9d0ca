/*
 * Runs one ICE session for a set of media streams. It negotiates stream descriptions through an
 * offer/answer exchange, gathers local candidates and pairs them with the peer's. It then drives
 * connectivity checks until every running check list has a nominated pair and any DTLS and SCTP
 * setup has finished. Either create or accept may run first; once both have run, doICE applies the
 * remote SDP and starts the check thread. Media streams report packets, STUN requests, candidates
 * and failures through callbacks wired in setMediaStreamCallbacks, and the agent re-raises them as
 * its own events. Peer data and candidates that arrive too early are queued under _stateLock,
 * _peerReadyLock or _remoteCandidateQueueLock and replayed once the matching state is reached.
 */
package fm.icelink;

import fm.Action3;
import fm.Action4;
import fm.Action5;
import fm.ArrayExtensions;
import fm.ArrayListExtensions;
import fm.BitAssistant;
import fm.CallbackState;
import fm.Delegate;
import fm.DoubleAction;
import fm.Dynamic;
import fm.EmptyAction;
import fm.EmptyFunction;
import fm.Global;
import fm.IntegerExtensions;
import fm.LockedRandomizer;
import fm.Log;
import fm.SingleAction;
import fm.TimeoutTimer;

import java.util.ArrayList;

/**
 * Extends Dynamic so that getDynamicProperties can be copied onto every event args object the
 * agent raises.
 */
class ICEAgent extends Dynamic
{
	// #region Callbacks
	
	private SingleAction<ICEAgentCandidateArgs> _onCandidate;
	public void removeOnCandidate(SingleAction<ICEAgentCandidateArgs> value)
	{
		_onCandidate = Delegate.remove(_onCandidate, value);
	}
	public SingleAction<ICEAgentCandidateArgs> addOnCandidate(SingleAction<ICEAgentCandidateArgs> value)
	{
		_onCandidate = Delegate.combine(_onCandidate, value);
		return value;
	}
	
	/**
	 * Fired by raiseDown, after every stream has been marked completed, for ICE failures as well
	 * as disconnects, with flags telling dead-stream and relay-failure causes apart.
	 */
	private SingleAction<ICEAgentDownArgs> _onDown;
	public void removeOnDown(SingleAction<ICEAgentDownArgs> value)
	{
		_onDown = Delegate.remove(_onDown, value);
	}
	public SingleAction<ICEAgentDownArgs> addOnDown(SingleAction<ICEAgentDownArgs> value)
	{
		_onDown = Delegate.combine(_onDown, value);
		return value;
	}
	
	private SingleAction<ICEAgentInitArgs> _onInit;
	public void removeOnInit(SingleAction<ICEAgentInitArgs> value)
	{
		_onInit = Delegate.remove(_onInit, value);
	}
	public SingleAction<ICEAgentInitArgs> addOnInit(SingleAction<ICEAgentInitArgs> value)
	{
		_onInit = Delegate.combine(_onInit, value);
		return value;
	}
	
	/**
	 * A handler may replace the address list on the args; gatherCandidates uses whatever array the
	 * args hold once the handler returns.
	 */
	private SingleAction<ICEAgentLocalAddressesArgs> _onLocalAddresses;
	public void removeOnLocalAddresses(SingleAction<ICEAgentLocalAddressesArgs> value)
	{
		_onLocalAddresses = Delegate.remove(_onLocalAddresses, value);
	}
	public SingleAction<ICEAgentLocalAddressesArgs> addOnLocalAddresses(SingleAction<ICEAgentLocalAddressesArgs> value)
	{
		_onLocalAddresses = Delegate.combine(_onLocalAddresses, value);
		return value;
	}
	
	private SingleAction<ICEAgentReceiveRTCPArgs> _onReceiveRTCP;
	public void removeOnReceiveRTCP(SingleAction<ICEAgentReceiveRTCPArgs> value)
	{
		_onReceiveRTCP = Delegate.remove(_onReceiveRTCP, value);
	}
	public SingleAction<ICEAgentReceiveRTCPArgs> addOnReceiveRTCP(SingleAction<ICEAgentReceiveRTCPArgs> value)
	{
		_onReceiveRTCP = Delegate.combine(_onReceiveRTCP, value);
		return value;
	}
	
	private SingleAction<ICEAgentReceiveRTPArgs> _onReceiveRTP;
	public void removeOnReceiveRTP(SingleAction<ICEAgentReceiveRTPArgs> value)
	{
		_onReceiveRTP = Delegate.remove(_onReceiveRTP, value);
	}
	public SingleAction<ICEAgentReceiveRTPArgs> addOnReceiveRTP(SingleAction<ICEAgentReceiveRTPArgs> value)
	{
		_onReceiveRTP = Delegate.combine(_onReceiveRTP, value);
		return value;
	}
	
	private SingleAction<ICEAgentReceiveSCTPArgs> _onReceiveSCTP;
	public void removeOnReceiveSCTP(SingleAction<ICEAgentReceiveSCTPArgs> value)
	{
		_onReceiveSCTP = Delegate.remove(_onReceiveSCTP, value);
	}
	public SingleAction<ICEAgentReceiveSCTPArgs> addOnReceiveSCTP(SingleAction<ICEAgentReceiveSCTPArgs> value)
	{
		_onReceiveSCTP = Delegate.combine(_onReceiveSCTP, value);
		return value;
	}
	
	/**
	 * Receives the raw remote certificate bytes forwarded from any stream's DTLS handshake.
	 */
	private SingleAction<byte[]> _onRemoteCertificate;
	public void removeOnRemoteCertificate(SingleAction<byte[]> value)
	{
		_onRemoteCertificate = Delegate.remove(_onRemoteCertificate, value);
	}
	public SingleAction<byte[]> addOnRemoteCertificate(SingleAction<byte[]> value)
	{
		_onRemoteCertificate = Delegate.combine(_onRemoteCertificate, value);
		return value;
	}
	
	/**
	 * Fired for RTCP packets that a stream asks the agent to send, with the same stream and media
	 * indexes the receive events carry.
	 */
	private SingleAction<ICEAgentSendRTCPArgs> _onSendRTCP;
	public void removeOnSendRTCP(SingleAction<ICEAgentSendRTCPArgs> value)
	{
		_onSendRTCP = Delegate.remove(_onSendRTCP, value);
	}
	public SingleAction<ICEAgentSendRTCPArgs> addOnSendRTCP(SingleAction<ICEAgentSendRTCPArgs> value)
	{
		_onSendRTCP = Delegate.combine(_onSendRTCP, value);
		return value;
	}
	
	private SingleAction<ICEAgentUpArgs> _onUp;
	public void removeOnUp(SingleAction<ICEAgentUpArgs> value)
	{
		_onUp = Delegate.remove(_onUp, value);
	}
	public SingleAction<ICEAgentUpArgs> addOnUp(SingleAction<ICEAgentUpArgs> value)
	{
		_onUp = Delegate.combine(_onUp, value);
		return value;
	}
	
	// #endregion
	
	private DoubleAction<ICECandidate[], SDPMessage> _gatherCandidatesEarlyCallback;
	/**
	 * Filled by processCandidate in early mode while gathering runs, guarded by
	 * _earlyCandidateResultsLock, and copied into an array once, when the early timer fires.
	 */
	private ArrayList<ICECandidate> _earlyCandidateResults = new ArrayList<ICECandidate>();
	private Object _earlyCandidateResultsLock = new Object();
	/**
	 * Started by gatherCandidatesEarly with the offer as its state object; its callback hands the
	 * collected candidates to _gatherCandidatesEarlyCallback.
	 */
	private TimeoutTimer _earlyCandidatesTimer = null;
	
	private Certificate _dtlsCertificate;
	private CipherSuite[] _dtlsCipherSuites;
	private ProtocolVersion _dtlsClientVersion;
	private ProtocolVersion _dtlsServerMinVersion;
	private ProtocolVersion _dtlsServerMaxVersion;
	/**
	 * Set once by the constructor; a null argument becomes an empty array, so loops over it need
	 * no null check.
	 */
	private TransportAddress[] _serverAddresses;
	/**
	 * The three TURN arrays are passed together to discoverCandidates. The constructor turns a
	 * null array into a one-element array, so none of them is ever null.
	 */
	private String[] _turnUsernames;
	private String[] _turnPasswords;
	private String[] _turnRealms;
	/**
	 * When true, candidates are gathered during create and written into the offer after the early
	 * timeout, instead of being raised one at a time through onCandidate.
	 */
	private boolean _earlyCandidates;
	private int _earlyCandidatesTimeout;
	private boolean suppressPrivateCandidates;
	private boolean suppressPublicCandidates;
	private boolean suppressRelayCandidates;
	private boolean disableAutomaticReports;
	private String[] _publicIPAddresses;
	private String[] _privateIPAddresses;
	private VirtualAdapter[] virtualAdapters;
	private int keepAliveInterval;
	private int deadStreamTimeout;
	private boolean initiator;
	private String generatedCname;
	private String generatedUsername;
	private String generatedPassword;
	/**
	 * Random 64-bit value pushed into every stream; it is built from eight random bytes in the
	 * constructor.
	 */
	private long tieBreaker;
	private ICEAgentRole role;
	/**
	 * Streams supplied to the constructor. When this side offers they are used as-is; when it
	 * answers they serve as templates matched against the remote offer. Must be non-null, as the
	 * constructor loops over it.
	 */
	private ICEMediaStream[] _desiredMediaStreams;
	/**
	 * Streams actually in use, filled once by create. Their list positions are the media indexes
	 * used by the send methods, remote candidates and the receive events.
	 */
	private ArrayList<ICEMediaStream> __mediaStreams = new ArrayList<ICEMediaStream>();
	
	/**
	 * toArray with a zero-length array returns a new array whenever the list is not empty, so
	 * callers cannot alter the stream list through the result.
	 */
	public ICEMediaStream[] getMediaStreams()
	{ 
		return __mediaStreams.toArray(new ICEMediaStream[0]);
	}
	
	/**
	 * Each of these is set once, under _stateLock; a non-null value records that accept or create
	 * has been called.
	 */
	private ICEAcceptArgs _acceptArgs;
	private ICECreateArgs _createArgs;
	private ICEDisconnectArgs _disconnectArgs;
	/**
	 * The remote side's SDP. It is the answer when this side created the offer first, or the offer
	 * when accept ran first.
	 */
	private SDPMessage _acceptMessage;
	/**
	 * Moves Inactive to Running in doICE, then to Completing and Completed in concludeProcessing
	 * and finalProcessing, or to Failed. disconnect sets it back to Inactive.
	 */
	private ICEAgentState _state;
	private Object _stateLock = new Object();
	/**
	 * Started by doICE and stopped by disconnect or finalProcessing; between those it pulls
	 * waiting pairs and calls concludeProcessing through the callbacks built in the constructor.
	 */
	private ICECheckThread _checkThread;
	/**
	 * Becomes true in doICE once check lists are running. Until then, local candidates go into
	 * _candidateArgsQueue, unless early mode is on.
	 */
	private boolean _peerReady = false;
	private Object _peerReadyLock = new Object();
	private ArrayList<ICELocalCandidateArgs> _candidateArgsQueue = new ArrayList<ICELocalCandidateArgs>();
	/**
	 * Peer data queues filled by the raisePeer* methods while the state is neither Completing nor
	 * Completed, and drained by concludeProcessing after the up event.
	 */
	private ArrayList<ICEPeerSCTPMessageArgs> _peerSCTPMessageArgsQueue = new ArrayList<ICEPeerSCTPMessageArgs>();
	private ArrayList<ICEPeerRTPPacketArgs> _peerRTPPacketArgsQueue = new ArrayList<ICEPeerRTPPacketArgs>();
	private ArrayList<ICEPeerRTCPPacketsArgs> _peerRTCPPacketsArgsQueue = new ArrayList<ICEPeerRTCPPacketsArgs>();
	private ArrayList<ICEPeerCloseArgs> _peerCloseArgsQueue = new ArrayList<ICEPeerCloseArgs>();
	/**
	 * Becomes true once the remote SDP has been applied. Until then, addRemoteCandidate parks
	 * candidates in _remoteCandidateQueue.
	 */
	private boolean _readyForRemoteCandidates = false;
	private ArrayList<Candidate> _remoteCandidateQueue = new ArrayList<Candidate>();
	private Object _remoteCandidateQueueLock = new Object();
	/**
	 * Number of stream close callbacks still pending in a running disconnect; the last one to
	 * arrive raises the disconnect-complete event.
	 */
	private int _disconnectsRemaining = 0;
	private Object _disconnectLock = new Object();
	
	public VirtualAdapter[] getVirtualAdapters() { return this.virtualAdapters; }
	/**
	 * Every private setter below stores its value and then pushes all agent settings into both the
	 * active and desired streams, so no stream keeps an old value. During construction the active
	 * list is empty and the desired array may still be null, which updateMediaStreamProps
	 * tolerates.
	 */
	private void setVirtualAdapters(VirtualAdapter[] value)
	{ 
		this.virtualAdapters = value;
		updateMediaStreamProps();
	}	
	public int getKeepAliveInterval() { return this.keepAliveInterval; }
	private void setKeepAliveInterval(int value)
	{
		this.keepAliveInterval = value;
		updateMediaStreamProps();
	}
	public int getDeadStreamTimeout() { return this.deadStreamTimeout; }
	private void setDeadStreamTimeout(int value)
	{
		this.deadStreamTimeout = value;
		updateMediaStreamProps();
	}
	public boolean getSuppressPrivateCandidates() { return this.suppressPrivateCandidates; }
	private void setSuppressPrivateCandidates(boolean value)
	{
		this.suppressPrivateCandidates = value;
		updateMediaStreamProps();
	}
	public boolean getSuppressPublicCandidates() { return this.suppressPublicCandidates; }
	private void setSuppressPublicCandidates(boolean value)
	{ 
		this.suppressPublicCandidates = value;
		updateMediaStreamProps();
	}
	public boolean getSuppressRelayCandidates() { return this.suppressRelayCandidates; }
	private void setSuppressRelayCandidates(boolean value)
	{
		this.suppressRelayCandidates = value;
		updateMediaStreamProps();
	}
	public ICEAgentRole getRole() { return this.role; }
	private void setRole(ICEAgentRole value)
	{
		this.role = value;
		updateMediaStreamProps();
	}
	public String getGeneratedCname() { return this.generatedCname; }
	private void setGeneratedCname(String value)
	{
		this.generatedCname = value;
		updateMediaStreamProps();
	}
	public String getGeneratedUsername() { return this.generatedUsername; }
	private void setGeneratedUsername(String value)
	{
		this.generatedUsername = value;
		updateMediaStreamProps();
	}
	public String getGeneratedPassword() { return this.generatedPassword; }
	private void setGeneratedPassword(String value)
	{
		this.generatedPassword = value;
		updateMediaStreamProps();
	}
	public long getTieBreaker() { return this.tieBreaker; }
	private void setTieBreaker(long value)
	{ 
		this.tieBreaker = value;
		updateMediaStreamProps();
	}
	public boolean getDisableAutomaticReports() { return this.disableAutomaticReports; }
	private void setDisableAutomaticReports(boolean value)
	{
		this.disableAutomaticReports = value;
		updateMediaStreamProps();
	}
	public boolean getInitiator() { return this.initiator; }
	/**
	 * Unlike the other setters, this one does not touch the streams; the flag only reaches the
	 * init and up event args.
	 */
	public void setInitiator(boolean value) { this.initiator = value; }
	public TransportAddress[] getServerAddresses() { return this._serverAddresses; }
	private void setServerAddresses(TransportAddress[] value) { this._serverAddresses = value; }

	/**
	 * Throws if stream setup or certificate generation fails. mediaStreams must be non-null. Null
	 * ICE credentials and cname are generated here, and the check thread is created but not
	 * started.
	 */
	public ICEAgent(
		boolean initiator,
		ICEAgentRole role,
		TransportAddress[] serverAddresses,
		ICEMediaStream[] mediaStreams,
		String[] turnUsernames,
		String[] turnRealms,
		String[] turnPasswords,
		
		Certificate dtlsCertificate,
		CipherSuite[] dtlsCipherSuites,
		ProtocolVersion dtlsServerMinVersion,
		ProtocolVersion dtlsServerMaxVersion,
		ProtocolVersion dtlsClientVersion,
	
		String[] publicIPAddresses,
		String[] privateIPAddresses,
		String iceUsernameFragment,
		String icePassword,
		String cname,
		boolean earlyCandidates,
		int earlyCandidatesTimeout,
		VirtualAdapter[] virtualAdapters,
		boolean suppressPrivateCandidates,
		boolean suppressPublicCandidates,
		boolean suppressRelayCandidates,
		boolean disableAutomaticReports,
		int keepAliveInterval,
		int deadStreamTimeout) throws Exception
	{
		this.setInitiator(initiator);
		this.setRole(role);
		// A null server list becomes empty, so later loops over getServerAddresses need no null
		// check.
		this.setServerAddresses((serverAddresses != null) ? serverAddresses : new TransportAddress[0]);
		this._desiredMediaStreams = mediaStreams;
		// A null TURN array becomes a one-element array rather than an empty one.
		this._turnUsernames = (turnUsernames != null) ? turnUsernames : new String[] { fm.StringExtensions.empty };
		this._turnRealms = (turnRealms != null) ? turnRealms : new String[] { fm.StringExtensions.empty };
		this._turnPasswords = (turnPasswords != null) ? turnPasswords : new String[] { fm.StringExtensions.empty };
		
		this._dtlsCertificate = dtlsCertificate;
		this._dtlsCipherSuites = dtlsCipherSuites;
		this._dtlsServerMinVersion = dtlsServerMinVersion;
		this._dtlsServerMaxVersion = dtlsServerMaxVersion;
		this._dtlsClientVersion = dtlsClientVersion;
		this._publicIPAddresses = publicIPAddresses;
		this._privateIPAddresses = privateIPAddresses;
		this._earlyCandidates = earlyCandidates;
		this._earlyCandidatesTimeout = earlyCandidatesTimeout;
		this.setVirtualAdapters(virtualAdapters);
		this.setSuppressPrivateCandidates(suppressPrivateCandidates);
		this.setSuppressPublicCandidates(suppressPublicCandidates);
		this.setSuppressRelayCandidates(suppressRelayCandidates);
		this.setDisableAutomaticReports(disableAutomaticReports);
		this.setKeepAliveInterval(keepAliveInterval);
		this.setDeadStreamTimeout(deadStreamTimeout);
		// A null cname and a null username fragment are both generated through generateUfrag. The
		// password comes from generatePassword, which is given the username, so the username must
		// be set first.
		this.setGeneratedCname((cname == null) ? SDPIceUfragAttribute.generateUfrag() : cname);
		this.setGeneratedUsername((iceUsernameFragment == null) ? SDPIceUfragAttribute.generateUfrag() : iceUsernameFragment);
		this.setGeneratedPassword((icePassword == null) ? SDPIcePasswordAttribute.generatePassword(this.getGeneratedUsername()) : icePassword);

		// Eight random bytes read in network byte order give the 64-bit tie-breaker, which
		// setTieBreaker then pushes into the streams.
		byte[] buffer = new byte[8];
		LockedRandomizer.nextBytes(buffer);
		this.setTieBreaker(BitAssistant.toLongNetwork(buffer, 0));
		
		// Each desired stream gets the agent's settings and callbacks. If it offers DTLS, it also
		// gets the shared certificate and the DTLS limits before its encryption is initialized.
		for (ICEMediaStream mediaStream : _desiredMediaStreams)
		{			
			this.updateMediaStreamProps(mediaStream);
			this.setMediaStreamCallbacks(mediaStream);

			// The certificate is generated at most once and then shared by every DTLS stream. An
			// existing certificate is regenerated only when it is both expiring and marked for
			// auto-regeneration.
			if (mediaStream.getOfferDtls())
			{
				if (this._dtlsCertificate == null)
				{
					Log.info("Generating DTLS certificate.");
					this._dtlsCertificate = Certificate.generateCertificate();
					Log.info("DTLS certificate has been generated.");
				}
				else if (this._dtlsCertificate.getIsExpiring() && this._dtlsCertificate.getAutoRegenerate())
				{
					this._dtlsCertificate.regenerate();
				}
				
				mediaStream.setDtlsCertificate(this._dtlsCertificate);
				mediaStream.setDtlsCipherSuites(this._dtlsCipherSuites);
				mediaStream.setDtlsServerMinVersion(this._dtlsServerMinVersion);
				mediaStream.setDtlsServerMaxVersion(this._dtlsServerMaxVersion);
				mediaStream.setDtlsClientVersion(this._dtlsClientVersion);					
			}
			
			// Runs for every stream, with the stream's own DTLS flag deciding which kind of
			// encryption is set up.
			mediaStream.initializeEncryption(mediaStream.getOfferDtls());

		}
		
		// The agent starts Inactive; doICE proceeds only from this state.
		this._state = ICEAgentState.Inactive;
		
		final ICEAgent agent = this;
						
		// The check thread pulls the next waiting pair through getWaitingCandidatePair and asks
		// concludeProcessing whether the session is done. Exceptions are swallowed, and a failed
		// pair lookup yields null.
		this._checkThread = new ICECheckThread(
			this.getRole(),
			this.getKeepAliveInterval(),
			new EmptyFunction<ICECandidatePair>()
			{
				public ICECandidatePair invoke()
				{
					try
					{
						return agent.getWaitingCandidatePair();
					}
					catch (Exception ex) { }
					
					return null;
				}
			},
			new EmptyAction()
			{
				public void invoke()
				{
					try
					{
						agent.concludeProcessing();
					}
					catch (Exception ex) { }
				}
			}
		);
	}

	/**
	 * Takes the remote SDP. If create already ran, this side is the offerer: the answer is matched
	 * against the streams in use, its embedded candidates are added, the callbacks fire, and ICE
	 * starts. Otherwise the SDP is the remote offer, which create later turns into an answer.
	 */
	public void accept(ICEAcceptArgs acceptArgs) throws Exception
	{
		synchronized (this._stateLock)
		{
			// Checked and set under _stateLock, so two racing accept calls cannot both pass; the
			// second one throws.
			if (this._acceptArgs != null)
			{
				throw new Exception("Accept has already been invoked.");
			}
			this._acceptArgs = acceptArgs;
		}

		// The SDP is parsed outside the try block, so a parse error reaches the caller as an
		// exception rather than through the failure callback.
		this._acceptMessage = SDPMessage.parse(acceptArgs.getOfferAnswer().getSdpMessage());

		try
		{
			// When create has run, the answer must describe exactly as many streams as the offer,
			// or processAnsweredMediaStreams throws.
			if (this._createArgs != null)
			{
				ICEMediaStream[] acceptMediaStreams = ICEMediaStream.fromSDPMediaDescriptions(this._acceptMessage.getMediaDescriptions(), this._acceptMessage, this.getServerAddresses());
				this.processAnsweredMediaStreams(acceptMediaStreams);
				this.processEarlyRemoteCandidates(this._acceptMessage);
			}
			else
			{
				// This side has not created anything yet, so it answers, and init is raised now,
				// before the answer exists.
				this.raiseInit();
			}
		}
		catch (Exception ex)
		{
			// On failure, the failure callback and then the complete callback fire, and ICE does
			// not start.
			this.raiseAcceptFailure(ex);
			this.raiseAcceptComplete();
			return;
		}
		
		this.raiseAcceptSuccess();
		this.raiseAcceptComplete();

		// Only the offerer starts ICE here; an answerer starts it at the end of create, through
		// finishCreate.
		if (this._createArgs != null)
		{
			this.doICE();
		}
	}
	
	/**
	 * Builds the local SDP. With a stored remote offer, the streams in use are derived from it and
	 * this becomes an answer. Otherwise the desired streams are offered. The result reaches the
	 * caller through the create callbacks, either at once or after the early-candidate timeout.
	 */
	public void create(ICECreateArgs createArgs) throws Exception
	{
		synchronized (this._stateLock)
		{
			if (this._createArgs != null)
			{
				throw new Exception("Create has already been invoked.");
			}
			this._createArgs = createArgs;
		}
		
		SDPMessage offer = null;
		
		try
		{
			// Answer path: one local stream is built per remote stream, in order, so the answer
			// has as many media descriptions as the offer. Candidates embedded in the offer are
			// added at once.
			if (this._acceptArgs != null)
			{
				ICEMediaStream[] remoteMediaStreams = ICEMediaStream.fromSDPMediaDescriptions(this._acceptMessage.getMediaDescriptions(), this._acceptMessage, this.getServerAddresses());
				ICEMediaStream[] localMediaStreams = this.processOfferedMediaStreams(remoteMediaStreams);
				ArrayListExtensions.addRange(this.__mediaStreams, localMediaStreams);
				this.processEarlyRemoteCandidates(this._acceptMessage);
			}
			else
			{
				// Offer path: init is raised and the desired streams are used unchanged.
				this.raiseInit();
				ArrayListExtensions.addRange(this.__mediaStreams, this._desiredMediaStreams);
			}
			
			// One media description per stream in use, in list order; that order defines the media
			// indexes both sides share.
			offer = new SDPMessage(new SDPOrigin("127.0.0.1"), "IceLink");
			
			for (ICEMediaStream mediaStream : this.__mediaStreams)
			{
				offer.addMediaDescription(mediaStream.toSDPMediaDescription());
			}
		}
		catch (Exception ex)
		{
			this.raiseCreateFailure(ex);
			this.raiseCreateComplete();
			return;
		}

		final ICEAgent agent = this;
		
		// In early mode, finishCreate runs only after the early-candidate timer has written the
		// gathered candidates into this offer.
		if (this._earlyCandidates)
		{
			this.gatherCandidatesEarly(
				new DoubleAction<ICECandidate[], SDPMessage>()
				{
					public void invoke(ICECandidate[] candidates, SDPMessage offer)
					{
						try
						{
							agent.gatheredCandidatesEarly(candidates, offer);
						}
						catch (Exception ex)
						{
						}
					}
				},
				offer
			);
		}
		else
		{
			this.finishCreate(offer);
		}
	}
	
	public void disconnect(ICEDisconnectArgs disconnectArgs) throws Exception
	{
		this.disconnect(disconnectArgs, false, false, false);
	}

	/**
	 * The flags are carried into the down event. peerClosed is passed to each stream's close.
	 * Completion is reported through the args' onComplete once every stream has closed, or at once
	 * if the call fails.
	 */
	public void disconnect(ICEDisconnectArgs disconnectArgs, boolean deadStreamDetected, boolean relayFailureDetected, boolean peerClosed) throws Exception
	{
		try
		{
			synchronized (this._stateLock)
			{
				// Only one disconnect may run at a time. The args are stored before the inactive
				// check, and the catch below clears them again, so a call rejected as inactive does
				// not block later ones.
				if (this._disconnectArgs != null)
				{
					throw new Exception("Disconnect operation is currently running.");
				}
				
				this._disconnectArgs = disconnectArgs;

				if (Global.equals(this._state, ICEAgentState.Inactive))
				{
					throw new Exception("Agent is inactive.");
				}

				Log.debugFormat("Disconnect requested. {0}", new String[] { disconnectArgs.getReason() != null ? disconnectArgs.getReason() : "" });

				this._state = ICEAgentState.Inactive;
			}

			// The check thread is stopped before any stream closes, so no new checks start on
			// closing sockets.
			this._checkThread.stop();

			// The counter is set before any close starts, so a close callback that fires at once
			// cannot bring it to zero early. Example: three streams set it to 3, and the third
			// callback brings it to 0 and completes.
			this._disconnectsRemaining = ArrayListExtensions.getCount(this.__mediaStreams);

			for (ICEMediaStream mediaStream : this.__mediaStreams)
			{
				final ICEAgent agent = this;

				// Each close reports back through disconnectComplete; the reason is passed along
				// as the callback state.
				mediaStream.close(disconnectArgs.getReason(), peerClosed, new CallbackState(new SingleAction<Object>()
				{
					public void invoke(Object state)
					{
						try
						{
							agent.disconnectComplete(state);
						}
						catch (Exception ex) { }
					}
				}, disconnectArgs.getReason()));
			}

			// Down is raised as soon as the closes have been started, without waiting for them to
			// finish.
			this.raiseDown(disconnectArgs.getReason(), deadStreamDetected, relayFailureDetected);
		}
		catch (Exception ex)
		{                
			// On failure, down and disconnect-complete are raised at once, with the exception
			// attached to the complete event. The args are cleared only where this call stored
			// them, so a running disconnect keeps its own.
			this.raiseDown(disconnectArgs.getReason(), deadStreamDetected, relayFailureDetected);
			this.raiseDisconnectComplete(disconnectArgs, ex);
			if (this._disconnectArgs == disconnectArgs)
			{
				this._disconnectArgs = null;
			}
		}
	}

	/**
	 * Counts down under _disconnectLock. Only the call that reaches zero raises completion with
	 * the stored args and then clears them, which lets a later disconnect run.
	 */
	private void disconnectComplete(Object state)
	{
		synchronized (this._disconnectLock)
		{
			this._disconnectsRemaining--;

			if (this._disconnectsRemaining > 0)
			{
				return;
			}
		}

		this.raiseDisconnectComplete(this._disconnectArgs, null);
		this._disconnectArgs = null;
	}
	
	/**
	 * Starts connectivity checks once both create and accept have run. The call is idempotent:
	 * only the first call that finds the agent Inactive proceeds. Any failure while applying the
	 * remote SDP is reported as a down event instead of being thrown.
	 */
	private void doICE() throws Exception
	{
		synchronized (this._stateLock)
		{
			// The test and the switch to Running happen under one lock, so the accept and create
			// paths cannot both start ICE.
			if (!Global.equals(this._state, ICEAgentState.Inactive))
			{
				return;
			}
			
			this._state = ICEAgentState.Running;
		}
		
		// In early mode, candidates were already gathered during create, so gathering again would
		// duplicate them.
		if (!this._earlyCandidates)
		{
			this.gatherCandidates();
		}
		
		try
		{
			// Session-level cname, ufrag and password lines apply to every stream and overwrite
			// any per-stream values set earlier.
			for (SDPAttribute attr : this._acceptMessage.getSessionAttributes())
			{
				if (attr instanceof SDPSsrcAttribute)
				{
					SDPSsrcAttribute ssrcAttr = (SDPSsrcAttribute)attr;
					
					if (Global.equals(ssrcAttr.getAttributeName(), "cname"))
					{
						String remoteCname = ssrcAttr.getAttributeValue();
						
						for (ICEMediaStream mediaStream : this.__mediaStreams)
						{
							mediaStream.setPeerCname(remoteCname);
						}
					}
				}
				else if (attr instanceof SDPIceUfragAttribute)
				{
					String remoteUfrag = ((SDPIceUfragAttribute)attr).getUfrag();
				
					for (ICEMediaStream mediaStream : this.__mediaStreams)
					{
						mediaStream.setPeerUsername(remoteUfrag);
					}
				}
				else if (attr instanceof SDPIcePasswordAttribute)
				{
					String remotePassword = ((SDPIcePasswordAttribute)attr).getPassword();
					
					for (ICEMediaStream mediaStream : this.__mediaStreams)
					{
						mediaStream.setPeerPassword(remotePassword);
					}
				}
			}
			
			// Remote streams are rebuilt from the remote SDP with their position as index, so
			// entry i pairs with local stream i.
			ArrayList<ICEMediaStream> remoteMediaStreams = new ArrayList<ICEMediaStream>();
			int index = 0;

			for (SDPMediaDescription mediaDescr : this._acceptMessage.getMediaDescriptions())
			{
				remoteMediaStreams.add(ICEMediaStream.fromSDPMediaDescription(mediaDescr, this._acceptMessage, this.getServerAddresses(), index++, 0));
			}

			// Local and remote stream counts must match one-to-one; otherwise the catch below
			// raises down with this message.
			if (ArrayListExtensions.getCount(this.__mediaStreams) != ArrayListExtensions.getCount(remoteMediaStreams))
			{
				throw new Exception("Remote answer had an incompatible number of stream descriptions.");
			}
			
			for (int i = 0; i < ArrayListExtensions.getCount(this.__mediaStreams); i++)
			{
				ArrayListExtensions.getItem(this.__mediaStreams).get(i).initialize(ArrayListExtensions.getItem(remoteMediaStreams).get(i));
			}

			for (ICEMediaStream mediaStream : this.__mediaStreams)
			{
				// Disabled streams gather no candidates, so their check lists stay idle and do
				// not hold the link back.
				if (mediaStream.getDisabled())
				{
					continue;
				}
				for (ICEComponent component : mediaStream.getComponents())
				{
					component.getCheckList().setState(ICECheckListState.Running);
				}
			}
	
			// The check thread starts only after the check lists are Running;
			// getWaitingCandidatePair skips any list that is not.
			this._checkThread.start();

			// _peerReady is set and the queue drained under the same lock that raiseLocalCandidate
			// uses to enqueue. A candidate is therefore either drained here or processed directly,
			// never lost between the two.
			synchronized (this._peerReadyLock)
			{
				this._peerReady = true;
				for (ICELocalCandidateArgs candArgs : this._candidateArgsQueue)
				{
					this.processCandidate(candArgs.getCandidate());
				}
				this._candidateArgsQueue.clear();
			}
		}
		catch (Exception ex)
		{
			this.raiseDown(fm.StringExtensions.concat("ICE processing failed. ", ex.getMessage()), false, false);
		}
	}
	
	/**
	 * Called by the check thread, after DTLS or SCTP finishes, and when a controlled agent
	 * nominates a pair. It returns early while any running check list lacks a nominated pair, or
	 * while any DTLS or SCTP setup is still running. Otherwise it raises down for failures or,
	 * once, raises up and replays queued peer data.
	 */
	void concludeProcessing() throws Exception
	{
		// Gate one: every component whose check list is still Running must already have a
		// nominated pair in its valid list. Lists in any other state do not hold this back.
		for (ICEMediaStream mediaStream : this.__mediaStreams)
		{
			for (ICEComponent mediaStreamComponent : mediaStream.getComponents())
			{
				if (Global.equals(mediaStreamComponent.getCheckList().getState(), ICECheckListState.Running))
				{
					if (!mediaStreamComponent.getValidList().getHasNominated())
					{
						return;
					}
				}
			}
		}

		// Gate two: on DTLS streams, no component may still be mid-handshake.
		for (ICEMediaStream mediaStream : this.__mediaStreams)
		{
			if (mediaStream.getUseDtls())
			{
				for (ICEComponent mediaStreamComponent : mediaStream.getComponents())
				{
					if (Global.equals(mediaStreamComponent.getDtlsState(), ICEDtlsHandshakeState.Running))
					{
						return;
					}
				}
			}
		}

		// Gate three: on SCTP streams, no component may still be initializing.
		for (ICEMediaStream mediaStream : this.__mediaStreams)
		{
			if (Global.equals(mediaStream.getProtocol(), StreamProtocol.Sctp))
			{
				for (ICEComponent mediaStreamComponent : mediaStream.getComponents())
				{
					if (Global.equals(mediaStreamComponent.getSctpState(), ICESctpInitializationState.Running))
					{
						return;
					}
				}
			}
		}

		// Failures are checked in a fixed order (checks, then DTLS, then SCTP), so the down reason
		// names the first kind that failed.
		synchronized (this._stateLock)
		{
			// this can change state to failed
			for (ICEMediaStream mediaStream : this.__mediaStreams)
			{
				for (ICEComponent mediaStreamComponent : mediaStream.getComponents())
				{
					if (Global.equals(mediaStreamComponent.getCheckList().getState(), ICECheckListState.Failed))
					{
						this._state = ICEAgentState.Failed;
					}
				}
			}

			if (Global.equals(this._state, ICEAgentState.Failed))
			{
				this.raiseDown("One or more media streams failed to initialize.", false, false);
			}
			else
			{
				// this can change state to failed
				for (ICEMediaStream mediaStream : this.__mediaStreams)
				{
					if (mediaStream.getUseDtls())
					{
						for (ICEComponent mediaStreamComponent : mediaStream.getComponents())
						{
							if (Global.equals(mediaStreamComponent.getDtlsState(), ICEDtlsHandshakeState.Failed))
							{
								this._state = ICEAgentState.Failed;
							}
						}
					}
				}

				if (Global.equals(this._state, ICEAgentState.Failed))
				{
					this.raiseDown("One or more media streams failed to complete DTLS handshake.", false, false);
				}
				else
				{
					// this can change state to failed
					for (ICEMediaStream mediaStream : this.__mediaStreams)
					{
						if (Global.equals(mediaStream.getProtocol(), StreamProtocol.Sctp))
						{
							for (ICEComponent mediaStreamComponent : mediaStream.getComponents())
							{
								if (Global.equals(mediaStreamComponent.getSctpState(), ICESctpInitializationState.Failed))
								{
									this._state = ICEAgentState.Failed;
								}
							}
						}
					}

					if (Global.equals(this._state, ICEAgentState.Failed))
					{
						this.raiseDown("One or more media streams failed to complete SCTP initialization.", false, false);
					}
					else
					{
						// Several callers can reach this point, but the Completing/Completed test
						// lets only the first raise up and replay the queues.
						if (!Global.equals(this._state, ICEAgentState.Completing) && !Global.equals(this._state, ICEAgentState.Completed))
						{
							Log.debug("Concluding ICE processing...");

							try
							{
								// Completing is set before the replay, so raisePeer* calls stop
								// queueing. They block on _stateLock, held here, until the replay
								// ends, which keeps queued data ahead of newer data.
								this._state = ICEAgentState.Completing;

								this.raiseUp();

								// Replay order is RTP, then RTCP, then SCTP, then peer-close, so
								// queued media reaches listeners before a queued close tears the
								// link down.
								for (ICEPeerRTPPacketArgs rtpPacketArgs : this._peerRTPPacketArgsQueue)
								{
									this.processPeerRTPPacket(
										rtpPacketArgs.getPacket(),
										rtpPacketArgs.getLocalCandidate(),
										rtpPacketArgs.getRemoteAddress(),
										rtpPacketArgs.getMediaFormat(),
										rtpPacketArgs.getMediaStream());
								}
								this._peerRTPPacketArgsQueue.clear();

								for (ICEPeerRTCPPacketsArgs rtcpPacketsArgs : this._peerRTCPPacketsArgsQueue)
								{
									this.processPeerRTCPPackets(
										rtcpPacketsArgs.getPackets(),
										rtcpPacketsArgs.getLocalCandidate(),
										rtcpPacketsArgs.getRemoteAddress(),
										rtcpPacketsArgs.getMediaStream());
								}
								this._peerRTCPPacketsArgsQueue.clear();

								for (ICEPeerSCTPMessageArgs sctpMessageArgs : this._peerSCTPMessageArgsQueue)
								{
									this.processPeerSCTPMessage(
										sctpMessageArgs.getMessage(),
										sctpMessageArgs.getChannelIndex(),
										sctpMessageArgs.getMediaStream());
								}
								this._peerSCTPMessageArgsQueue.clear();

								// A queued peer close runs disconnect from inside this lock. That
								// works because Java locks are reentrant and the state is now
								// Completing, not Inactive.
								for (ICEPeerCloseArgs closeArgs : this._peerCloseArgsQueue)
								{
									this.processPeerCloseArgs(closeArgs.getReason());
								}
								this._peerCloseArgsQueue.clear();

								Log.debug("Setting timeout for final processing...");

								final ICEAgent agent = this;

								// Final processing is deferred to a timer rather than run inline,
								// with 500 passed to start.
								new TimeoutTimer(
									new SingleAction<Object>()
									{
										public void invoke(Object state)
										{
											try
											{
												agent.finalProcessing(state);
											}
											catch (Exception ex) { }
										}
									}, null).start(500);
							}
							catch (Exception ex)
							{
								Log.fatal("Could not conclude ICE processing.", ex);
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Marks the agent Completed and stops the check thread. For each enabled stream, it completes
	 * every check list, locks the active pair and starts that pair's keep-alives.
	 */
	private void finalProcessing(Object state) throws Exception
	{
		synchronized (this._stateLock)
		{
			Log.debug("Stopping threads...");
			this._state = ICEAgentState.Completed; 
			this._checkThread.stop();

			Log.debug("Locking active candidate pairs...");
			
			for (ICEMediaStream mediaStream : this.__mediaStreams)
			{
				// Disabled streams' check lists stayed idle and have no active pair to lock.
				if (mediaStream.getDisabled())
				{
					continue;
				}
				for (ICEComponent component : mediaStream.getComponents())
				{
					component.getCheckList().setState(ICECheckListState.Completed);
					component.lockActiveCandidatePair();
					component.getActiveCandidatePair().startKeepAlive();
				}
			}
		}
	}
	
	/**
	 * Wraps the SDP text in an OfferAnswer, fires the create success and complete callbacks, and,
	 * when accept has already run, starts ICE as the answerer.
	 */
	private void finishCreate(SDPMessage offer) throws Exception
	{		
		OfferAnswer offerAnswer = new OfferAnswer();
		offerAnswer.setSdpMessage(offer.toString());
		
		this.raiseCreateSuccess(offerAnswer);		
		this.raiseCreateComplete();
		
		if (this._acceptArgs != null)
		{
			this.doICE();
		}
	}
	
	/**
	 * Picks local addresses from one of three sources, lets the onLocalAddresses handler change
	 * them, and starts candidate discovery on each enabled stream. Errors are logged, not thrown,
	 * so a gathering failure does not stop doICE.
	 */
	private void gatherCandidates() throws Exception
	{
		try
		{
			ICELocalAddress[] localAddresses = null;
			
			// First choice: configured private IPs, each wrapped with no mask and a zero value.
			if (this._privateIPAddresses != null && ArrayExtensions.getLength(this._privateIPAddresses) != 0)
			{
				localAddresses = new ICELocalAddress[ArrayExtensions.getLength(this._privateIPAddresses)];

				for (int i = 0; i < ArrayExtensions.getLength(this._privateIPAddresses); i++)
				{
					localAddresses[i] = new ICELocalAddress(this._privateIPAddresses[i], null, 0L);
				}
			}
			else if (this.getVirtualAdapters() == null)
			{
				// Second choice, when there are no virtual adapters: the host's own addresses,
				// IPv6 first and then IPv4.
				ICELocalAddress[] localAddressesIPv6 = LocalNetwork.getLocalAddresses(AddressType.IPv6);
				ICELocalAddress[] localAddressesIPv4 = LocalNetwork.getLocalAddresses(AddressType.IPv4);

				localAddresses = new ICELocalAddress[ArrayExtensions.getLength(localAddressesIPv6) + ArrayExtensions.getLength(localAddressesIPv4)];
				int count = 0;
				
				for (ICELocalAddress localAddress : localAddressesIPv6)
				{
					localAddresses[count++] = localAddress;
				}
				
				for (ICELocalAddress localAddress : localAddressesIPv4)
				{
					localAddresses[count++] = localAddress;
				}

				// This only logs a warning when a server shares a local network with this host;
				// the address stays in the list. A server address that could not be resolved is
				// null.
				for (ICELocalAddress localAddress : localAddresses)
				{
					for (TransportAddress serverAddress : this.getServerAddresses())
					{
						if (serverAddress != null && localAddress.isLocalAddress(serverAddress.getIPAddress()))
						{
							if (!Global.equals(localAddress.getIPAddress(), serverAddress.getIPAddress()))
							{
								Log.errorFormat("Local address {0} and server address {1} appear to be on the same local network. STUN (and TURN) servers should reside on public networks separate from peer networks.", new String[] { localAddress.getIPAddress(), serverAddress.getIPAddress() });
							}
						}
					}
				}
			}
			else
			{
				// Third choice: one address per virtual adapter, each with a /24 mask and a fixed
				// value.
				localAddresses = new ICELocalAddress[ArrayExtensions.getLength(this.getVirtualAdapters())];

				for (int i = 0; i < ArrayExtensions.getLength(this.getVirtualAdapters()); i++)
				{
					localAddresses[i] = new ICELocalAddress(this.getVirtualAdapters()[i].getIPAddress(), 
						"255.255.255.0", (long)1000000000);
				}
			}
				
			// The handler may return a different array; that array is used for logging and
			// discovery.
			localAddresses = this.raiseLocalAddresses(localAddresses);

			if (Log.getIsDebugEnabled())
			{
				for (ICELocalAddress localAddress : localAddresses)
				{
					Log.debugFormat("Discovered local address {0}.", new String[] { localAddress.toString() });
				}
			}

			// Disabled streams are skipped; doICE never sets their check lists Running, so they
			// never need candidates.
			for (ICEMediaStream mediaStream : this.__mediaStreams)
			{
				if (!mediaStream.getDisabled())
				{
					mediaStream.discoverCandidates(localAddresses, this._turnUsernames, this._turnRealms, this._turnPasswords);
				}
			}
		}
		catch (Exception ex)
		{
			Log.error("Could not discover candidates.", ex);
		}
	}
	
	/**
	 * Starts the early-candidate timer with the offer as state and then gathers at once.
	 * Candidates collect in _earlyCandidateResults until the timer fires.
	 */
	private void gatherCandidatesEarly(DoubleAction<ICECandidate[], SDPMessage> callback, SDPMessage offer) throws Exception
	{
		this._gatherCandidatesEarlyCallback = callback;
		
		final ICEAgent agent = this;
		
		this._earlyCandidatesTimer = new TimeoutTimer(
			new SingleAction<Object>()
			{
				public void invoke(Object state)
				{
					try
					{
						agent.gatherCandidatesEarlyTimeout(state);
					}
					catch (Exception ex) { }
				}
			}, offer);
		this._earlyCandidatesTimer.start(this._earlyCandidatesTimeout);
		
		this.gatherCandidates();
	}
	
	/**
	 * Runs on the timer; it takes a snapshot of the candidates gathered so far under their lock
	 * and passes it, with the offer, to the stored callback.
	 */
	private void gatherCandidatesEarlyTimeout(Object state)
	{
		SDPMessage offer = (SDPMessage)state;
		ICECandidate[] candidates = null;
		
		synchronized (this._earlyCandidateResultsLock)
		{
			candidates = this._earlyCandidateResults.toArray(new ICECandidate[0]);
		}
		
		this._gatherCandidatesEarlyCallback.invoke(candidates, offer);
	}
	
	/**
	 * Writes each early candidate into the offer's media description at the candidate's stream
	 * index. It then points every description's port and connection line at a candidate, and the
	 * offer is finished through finishCreate.
	 */
	private void gatheredCandidatesEarly(ICECandidate[] candidates, SDPMessage offer) throws Exception
	{
		for (ICECandidate candidate : candidates)
		{
			offer.getMediaDescriptions()[candidate.getMediaStreamIndex()].addMediaAttribute(candidate.toSDPCandidateAttribute());
		}
		
		// Within each description, the last candidate seen for component 1 and the last for
		// component 2 are kept.
		for (SDPMediaDescription mediaDescription : offer.getMediaDescriptions())
		{
			SDPCandidateAttribute rtpCandidateAttr = null;
			SDPCandidateAttribute rtcpCandidateAttr = null;
			
			for (SDPAttribute mediaAttribute : mediaDescription.getMediaAttributes())
			{
				if (mediaAttribute instanceof SDPCandidateAttribute)
				{
					SDPCandidateAttribute candidateAttribute = (SDPCandidateAttribute)mediaAttribute;
					
					if (candidateAttribute.getComponentId() == 1)
					{
						rtpCandidateAttr = candidateAttribute;
					}
					else if (candidateAttribute.getComponentId() == 2)
					{
						rtcpCandidateAttr = candidateAttribute;
					}
				}
			}
			
			// With no component-2 candidate, the component-1 candidate is also used for the RTCP
			// line.
			if (rtpCandidateAttr != null && rtcpCandidateAttr == null)
			{
				rtcpCandidateAttr = rtpCandidateAttr;
			}
			
			// The m-line port and the connection address come from the component-1 candidate; they
			// are left alone when the description has no such candidate.
			if (rtpCandidateAttr != null)
			{
				if (mediaDescription.getMedia() != null)
				{
					mediaDescription.getMedia().setTransportPort(rtpCandidateAttr.getPort());
				}
				
				if (mediaDescription.getConnectionData() != null)
				{
					mediaDescription.getConnectionData().update(rtpCandidateAttr.getConnectionAddress());
				}
			}
			
			// Every rtcp attribute in the description takes its port and address from the chosen
			// RTCP candidate.
			if (rtcpCandidateAttr != null)
			{
				for (SDPAttribute mediaAttribute : mediaDescription.getMediaAttributes())
				{
					if (mediaAttribute instanceof SDPRtcpAttribute)
					{
						((SDPRtcpAttribute)mediaAttribute).update(rtcpCandidateAttr.getPort(), rtcpCandidateAttr.getConnectionAddress());
					}
				}
			}
		}
		
		this.finishCreate(offer);
	}
	
	/**
	 * Handles an incoming check request on localCandidate from remoteAddress. It learns a
	 * peer-reflexive candidate when the source is unknown, then finds or adds the matching pair.
	 * For a controlled agent, it also records or applies USE-CANDIDATE.
	 */
	void updateCandidatePair(STUNMessage request, ICECandidate localCandidate, TransportAddress remoteAddress, boolean relayed) throws Exception
	{
		ICEMediaStream mediaStream = this.getMediaStreams()[localCandidate.getMediaStreamIndex()];
		// Component ids start at 1, so id 1 maps to index 0 and id 2 to index 1.
		ICEComponent component = mediaStream.getComponents()[localCandidate.getComponentId() - 1];

		// discover remote candidate
		ICECandidate remoteCandidate = component.getCheckList().findMatchingRemoteCandidate(remoteAddress.getIPAddress(), remoteAddress.getPort());

		if (remoteCandidate == null) // new peer reflexive candidate
		{
			// A request that arrives through a relay from a private address is dropped rather than
			// learned as a candidate.
			if (TransportAddress.isPrivate(remoteAddress.getIPAddress()) && relayed)
			{
				if (Log.getIsWarnEnabled())
				{
					Log.warnFormat("Check request discarded from {0} to {1} for {2} stream. Potential peer-reflexive candidate had a private IP address. (Is the TURN server on the same network as the local client?)", new String[] { remoteAddress.toString(), localCandidate.toString(), localCandidate.getSdpMediaType() });
				}
				return;
			}

			ICEUdpPeerReflexiveCandidate peerReflexiveCandidate = new ICEUdpPeerReflexiveCandidate(
				remoteAddress.getIPAddress(),
				remoteAddress.getPort(),
				component.getId(),
				component.getSdpMediaType(),
				component.getMediaStreamIndex(),
				(ICEUdpCandidate)localCandidate);

			// The new candidate takes its priority from the request's PRIORITY attribute and its
			// credentials from the stream's peer values.
			peerReflexiveCandidate.setPriority(request.getPriority().getPriority());
			peerReflexiveCandidate.setCname(mediaStream.getPeerCname());
			peerReflexiveCandidate.setUsername(mediaStream.getPeerUsername());
			peerReflexiveCandidate.setPassword(mediaStream.getPeerPassword());

			if (Log.getIsDebugEnabled())
			{
				Log.debugFormat("Learned new remote peer reflexive candidate {0} for {1} stream.", new String[] { peerReflexiveCandidate.toString(), component.getSdpMediaType() });
			}

			remoteCandidate = peerReflexiveCandidate;
		}

		// create candidate pair
		ICECandidatePair pair = new ICECandidatePair(localCandidate, remoteCandidate);
		pair.setKeepAliveInterval(this.getKeepAliveInterval());
		pair.assignPriority(this.getRole());

		// discover candidate pair
		ICECandidatePair existingPair = null;
		existingPair = component.getCheckList().findMatchingCandidatePair(pair);

		// An existing pair is reused; only a new pair is added, as Waiting, so the check thread
		// will pick it up.
		if (existingPair != null) // candidate pair discovered
		{
			pair = existingPair;
		}
		else // new candidate pair
		{
			pair.setState(ICECandidatePairState.Waiting);
			component.getCheckList().addCandidatePair(pair);
		}

		// Only the controlled side acts on USE-CANDIDATE.
		if (Global.equals(this.getRole(), ICEAgentRole.Controlled))
		{
			if (request.getUseCandidate() != null)
			{
				// If the pair has already succeeded, its valid pair is nominated at once, the
				// local candidate's nominated callback fires, and the agent tries to conclude.
				if (Global.equals(pair.getState(), ICECandidatePairState.Succeeded))
				{
					pair.getValidPair().setNominated(true);
					pair.getValidPair().getLocalCandidate().getOnNominatedPairFound().invoke();
					this.concludeProcessing();
				}
				else
				{
					// Otherwise the flag is stored on the pair, to be acted on when its check
					// succeeds.
					pair.setUseCandidateReceived(true);
				}
			}
		}
	}
	
	/**
	 * Scans streams and components in order and returns the first Waiting pair in a Running check
	 * list. Each pair's remote candidate gets the stream's current peer credentials first. Returns
	 * null when nothing is ready.
	 */
	ICECandidatePair getWaitingCandidatePair()
	{
		for (ICEMediaStream mediaStream : this.__mediaStreams)
		{
			for (ICEComponent mediaStreamComponent : mediaStream.getComponents())
			{
				if (Global.equals(mediaStreamComponent.getCheckList().getState(), ICECheckListState.Running))
				{
					for (ICECandidatePair candidatePair : mediaStreamComponent.getCheckList().getCandidatePairs())
					{
						if (Global.equals(candidatePair.getState(), ICECandidatePairState.Waiting))
						{
							candidatePair.getRemoteCandidate().setCname(mediaStream.getPeerCname());
							candidatePair.getRemoteCandidate().setUsername(mediaStream.getPeerUsername());
							candidatePair.getRemoteCandidate().setPassword(mediaStream.getPeerPassword());

							// Pairs are skipped while the peer username or password is still
							// unknown; they are retried on a later call, once the remote SDP has
							// supplied them.
							if (candidatePair.getRemoteCandidate().getUsername() == null || candidatePair.getRemoteCandidate().getPassword() == null)
							{
								continue;
							}

							return candidatePair;
						}
					}
				}
			}
		}

		return null;
	}	
	
	/**
	 * Returns the remote IP of the first component whose active pair has a server-reflexive or
	 * relayed candidate on either end, or null if none does. Every component must have an active
	 * pair.
	 */
	private String getWideRemoteIPAddress()
	{
		for (ICEMediaStream mediaStream : this.__mediaStreams)
		{
			for (ICEComponent mediaStreamComponent : mediaStream.getComponents())
			{
				ICECandidatePair activeCandidatePair = mediaStreamComponent.getActiveCandidatePair();
				ICECandidate localCandidate = activeCandidatePair.getLocalCandidate();
				ICECandidate remoteCandidate = activeCandidatePair.getRemoteCandidate();

				// the pair crosses a public network if either end is reflexive or relayed
				if (localCandidate instanceof ICEUdpServerReflexiveCandidate ||
					localCandidate instanceof ICEUdpRelayedCandidate ||
					localCandidate instanceof ICETcpRelayedCandidate ||
					remoteCandidate instanceof ICEUdpServerReflexiveCandidate ||
					remoteCandidate instanceof ICEUdpRelayedCandidate ||
					remoteCandidate instanceof ICETcpRelayedCandidate)
				{
					return remoteCandidate.getIPAddress();
				}
			}
		}

		return null;
	}
	
	/**
	 * Applies the remote answer to the streams in use, by position. It copies the disabled flag,
	 * fingerprint and peer credentials, drops local encryption modes and formats that the answer
	 * lacks, and settles a Default encryption role from the answer.
	 */
	private void processAnsweredMediaStreams(ICEMediaStream[] acceptMediaStreams) throws Exception
	{
		// Streams are matched by position, so the answer must have exactly one stream per offered
		// stream.
		if (ArrayListExtensions.getCount(this.__mediaStreams) != ArrayExtensions.getLength(acceptMediaStreams))
		{
			throw new Exception("Answer contained an unexpected number of media streams.");
		}

		for (int i = 0; i < ArrayExtensions.getLength(acceptMediaStreams); i++)
		{
			ICEMediaStream remoteMediaStream = acceptMediaStreams[i];
			ICEMediaStream localMediaStream = ArrayListExtensions.getItem(this.__mediaStreams).get(i);

			localMediaStream.setDisabled(remoteMediaStream.getDisabled());
			localMediaStream.setRemoteFingerprintAttribute(remoteMediaStream.getFingerprintAttribute());
			localMediaStream.setPeerCname(remoteMediaStream.getCname());
			localMediaStream.setPeerUsername(remoteMediaStream.getUsername());
			localMediaStream.setPeerPassword(remoteMediaStream.getPassword());

			if (localMediaStream.getDisabled())
			{
				Log.warnFormat("Remote answer contained a disabled {0} stream.", new String[] { localMediaStream.getSdpMediaType() });
			}

			// A local encryption mode survives only if the answer lists the same mode.
			for (EncryptionMode encModeLocal : localMediaStream.getEncryptionModes())
			{
				boolean foundMatch = false;

				for (EncryptionMode encModeRemote : remoteMediaStream.getEncryptionModes())
				{
					if (Global.equals(encModeLocal, encModeRemote))
					{
						foundMatch = true;
						break;
					}
				}

				if (!foundMatch)
				{
					localMediaStream.removeEncryptionMode(encModeLocal);
				}
			}

			// Formats match on encoding name ignoring case, clock rate, encoding parameters and
			// payload type. Unlike the offer-side match, the payload type must also agree.
			for (ICEMediaFormat mediaFormatLocal : localMediaStream.getMediaFormats())
			{
				boolean foundMatch = false;

				for (ICEMediaFormat mediaFormatRemote : remoteMediaStream.getMediaFormats())
				{
					if (Global.equals(fm.StringExtensions.toLower(mediaFormatLocal.getEncodingName()), fm.StringExtensions.toLower(mediaFormatRemote.getEncodingName())) &&
						mediaFormatLocal.getClockRate() == mediaFormatRemote.getClockRate() &&
						Global.equals(mediaFormatLocal.getEncodingParameters(), mediaFormatRemote.getEncodingParameters()) &&
						mediaFormatLocal.getRtpPayloadType() == mediaFormatRemote.getRtpPayloadType())
					{
						foundMatch = true;
						break;
					}
				}

				if (!foundMatch)
				{
					localMediaStream.removeMediaFormat(mediaFormatLocal);
				}
			}

			// A Default role is settled from the answer: updateEncryption gets false if the answer
			// is Passive, and true for any other answer role.
			if (Global.equals(localMediaStream.getEncryptionRole(), EncryptionRole.Default))
			{
				if (Global.equals(remoteMediaStream.getEncryptionRole(), EncryptionRole.Passive))
				{
					localMediaStream.updateEncryption(false);
				}
				else
				{
					localMediaStream.updateEncryption(true);
				}
			}
		}
	}
	
	/**
	 * In early mode, candidates are collected for the offer; otherwise each one is converted and
	 * raised at once through onCandidate.
	 */
	private void processCandidate(ICECandidate candidate) throws Exception
	{
		if (this._earlyCandidates)
		{
			synchronized (this._earlyCandidateResultsLock)
			{
				this._earlyCandidateResults.add(candidate);				
			}
		}
		else
		{
			this.raiseCandidate(candidate.toCandidate());
		}
	}
	
	/**
	 * Builds one answering stream per remote stream, in the same order. The first desired stream
	 * that passes the checks becomes the template. A remote stream with no such match gets a
	 * disabled, inactive stream, so the answer keeps one description per offered stream.
	 */
	private ICEMediaStream[] processOfferedMediaStreams(ICEMediaStream[] remoteMediaStreams) throws Exception
	{	
		ArrayList<ICEMediaStream> localMediaStreams = new ArrayList<ICEMediaStream>();
		
		for (ICEMediaStream remoteMediaStream : remoteMediaStreams)
		{
			boolean useDtls = false;
			boolean multiplexRtpRtcp = true;
			ICEMediaStream localMediaStream = null;
			
			for (ICEMediaStream desiredMediaStream : this._desiredMediaStreams)
			{
				// Only desired streams with the same media type and transport protocol are
				// considered.
				if (!Global.equals(desiredMediaStream.getSdpMediaType(), remoteMediaStream.getSdpMediaType()) ||
					!Global.equals(desiredMediaStream.getProtocol(), remoteMediaStream.getProtocol()))
				{
					continue;
				}
				
				// DTLS is used only when both sides offer it; RTP/RTCP multiplexing only when both
				// want it.
				useDtls = desiredMediaStream.getOfferDtls() && remoteMediaStream.getOfferDtls();
				multiplexRtpRtcp = desiredMediaStream.getMultiplexRtpRtcp() && remoteMediaStream.getMultiplexRtpRtcp();
				
				// A remote stream with no encryption modes and no DTLS is never matched, and so
				// ends up disabled.
				if (ArrayExtensions.getLength(remoteMediaStream.getEncryptionModes()) > 0 || useDtls)
				{
					ArrayList<ICEMediaFormat> matchingMediaFormats = new ArrayList<ICEMediaFormat>();

					// The remote format list is kept in the remote order, including each format's
					// remote details. Name, clock rate and parameters must agree, but not the
					// payload type.
					for (ICEMediaFormat remoteMediaFormat : remoteMediaStream.getMediaFormats())
					{
						for (ICEMediaFormat desiredMediaFormat : desiredMediaStream.getMediaFormats())
						{
							if (Global.equals(fm.StringExtensions.toLower(desiredMediaFormat.getEncodingName()), fm.StringExtensions.toLower(remoteMediaFormat.getEncodingName())) &&
								desiredMediaFormat.getClockRate() == remoteMediaFormat.getClockRate() &&
								Global.equals(desiredMediaFormat.getEncodingParameters(), remoteMediaFormat.getEncodingParameters()))
							{
								matchingMediaFormats.add(remoteMediaFormat);
								break;
							}
						}
					}

					ArrayList<EncryptionMode> matchingEncryptionModes = new ArrayList<EncryptionMode>();

					// Shared encryption modes are kept in the remote order, so the first entry is
					// the remote side's first choice that this side also supports.
					for (EncryptionMode remoteEncryptionMode : remoteMediaStream.getEncryptionModes())
					{
						for (EncryptionMode desiredEncryptionMode : desiredMediaStream.getEncryptionModes())
						{
							if (Global.equals(remoteEncryptionMode, desiredEncryptionMode))
							{
								matchingEncryptionModes.add(remoteEncryptionMode);
								break;
							}
						}
					}

					boolean validMediaStream = true;

					// SCTP streams need the same SCTP protocol and must run over DTLS. RTP streams
					// need at least one shared format, plus either DTLS or a shared encryption
					// mode.
					if (Global.equals(desiredMediaStream.getProtocol(), StreamProtocol.Sctp))
					{
						if (!Global.equals(desiredMediaStream.getSctpProtocol(), remoteMediaStream.getSctpProtocol()))
						{
							validMediaStream = false;
						}

						if (!useDtls)
						{
							validMediaStream = false;
						}
					}
					else
					{
						if (ArrayListExtensions.getCount(matchingMediaFormats) == 0)
						{
							validMediaStream = false;
						}

						if (!useDtls && ArrayListExtensions.getCount(matchingEncryptionModes) == 0)
						{
							validMediaStream = false;
						}
					}

					if (validMediaStream)
					{
						// With DTLS, no other encryption mode is used; otherwise exactly one mode
						// is chosen, the first shared one.
						EncryptionMode[] encryptionModes = (useDtls) ? new EncryptionMode[]{} : new EncryptionMode[]{ArrayListExtensions.getItem(matchingEncryptionModes).get(0)};
						Direction direction = desiredMediaStream.getDirection();
						
						// A SendReceive stream mirrors a one-way peer. If the remote side only
						// receives, this side only sends; if the remote side only sends, this side
						// only receives.
						if (Global.equals(direction, Direction.SendReceive))
						{
							if (Global.equals(remoteMediaStream.getDirection(), Direction.ReceiveOnly))
							{
								direction = Direction.SendOnly;
							}
							else if (Global.equals(remoteMediaStream.getDirection(), Direction.SendOnly))
							{
								direction = Direction.ReceiveOnly;
							}
						}
						
						EncryptionRole encryptionRole = desiredMediaStream.getEncryptionRole();
						
						// A Default role takes the opposite of the offer's role: Passive when the
						// remote side is Active, and Active otherwise.
						if (Global.equals(encryptionRole, EncryptionRole.Default))
						{
							if (Global.equals(remoteMediaStream.getEncryptionRole(), EncryptionRole.Active))
							{
								encryptionRole = EncryptionRole.Passive;
							}
							else
							{
								encryptionRole = EncryptionRole.Active;
							}
						}
						
						localMediaStream = new ICEMediaStream(
							this.getServerAddresses(),
							matchingMediaFormats.toArray(new ICEMediaFormat[0]),
							desiredMediaStream.getSdpMediaType(),
							desiredMediaStream.getProtocol(),
							desiredMediaStream.getRtpMode(),
							direction,
							encryptionModes,
							encryptionRole,
							useDtls,
							multiplexRtpRtcp,
							desiredMediaStream.getSctpProtocol(),
							desiredMediaStream.getSctpChannelCount(),
							desiredMediaStream.getSctpPort(),
							desiredMediaStream.getSctpMaxMessageSize(),
							desiredMediaStream.getSynchronizationSource(),
							remoteMediaStream.getIndex(),
							desiredMediaStream.getSendNackBufferLength());
						
						// Port range, queue limit, keep-alive setting and dynamic properties are
						// copied from the template, as the constructor does not take them.
						localMediaStream._portMin = desiredMediaStream._portMin;
						localMediaStream._portMax = desiredMediaStream._portMax;
						localMediaStream._maxQueuedPackets = desiredMediaStream._maxQueuedPackets;
						localMediaStream.setDisableKeepAliveThread(desiredMediaStream.getDisableKeepAliveThread());
						localMediaStream.setDynamicProperties(desiredMediaStream.getDynamicProperties());
						
						// With DTLS, the offer's fingerprint is kept so the peer's certificate can
						// be checked.
						if (useDtls)
						{
							localMediaStream.setRemoteFingerprintAttribute(remoteMediaStream.getFingerprintAttribute());
						}
						
						break;
					}
				}
			}
			
			// No desired stream fits, so the remote stream is mirrored with direction Inactive and
			// marked disabled. It still takes part in the answer, but gathers no candidates and is
			// skipped by the checks.
			if (localMediaStream == null)
			{
				localMediaStream = new ICEMediaStream(
					this.getServerAddresses(),
					remoteMediaStream.getMediaFormats(),
					remoteMediaStream.getSdpMediaType(),
					remoteMediaStream.getProtocol(),
					remoteMediaStream.getRtpMode(),
					Direction.Inactive,
					remoteMediaStream.getEncryptionModes(),
					remoteMediaStream.getEncryptionRole(),
					remoteMediaStream.getOfferDtls(),
					remoteMediaStream.getMultiplexRtpRtcp(),
					remoteMediaStream.getSctpProtocol(),
					remoteMediaStream.getSctpChannelCount(),
					remoteMediaStream.getSctpPort(),
					remoteMediaStream.getSctpMaxMessageSize(),
					remoteMediaStream.getSynchronizationSource(),
					remoteMediaStream.getIndex(),
					remoteMediaStream.getSendNackBufferLength());
				
				localMediaStream.setDisabled(true);
				
				Log.warnFormat("Remote offer contained an unexpected {0} stream.", new String[] { localMediaStream.getSdpMediaType() });
			}
			
			// Peer credentials come from the remote stream's own attributes; doICE may later
			// overwrite them with session-level ones.
			localMediaStream.setPeerCname(remoteMediaStream.getCname());
			localMediaStream.setPeerUsername(remoteMediaStream.getUsername());
			localMediaStream.setPeerPassword(remoteMediaStream.getPassword());
			
			this.updateMediaStreamProps(localMediaStream);
			this.setMediaStreamCallbacks(localMediaStream);
			
			// The certificate is generated or renewed as in the constructor, and the same instance
			// is shared by every DTLS stream.
			if (localMediaStream.getOfferDtls())
			{
				if (this._dtlsCertificate == null)
				{
					Log.info("Generating DTLS certificate...");
					this._dtlsCertificate = Certificate.generateCertificate();
					Log.info("DTLS certificate has been generated.");
				}
				else if (this._dtlsCertificate.getIsExpiring() && this._dtlsCertificate.getAutoRegenerate())
				{
					this._dtlsCertificate.regenerate();
				}
				localMediaStream.setDtlsCertificate(this._dtlsCertificate);
				localMediaStream.setDtlsCipherSuites(this._dtlsCipherSuites);
				localMediaStream.setDtlsServerMinVersion(this._dtlsServerMinVersion);
				localMediaStream.setDtlsServerMaxVersion(this._dtlsServerMaxVersion);
				localMediaStream.setDtlsClientVersion(this._dtlsClientVersion);
			}
			
			localMediaStream.initializeEncryption(useDtls);
			
			// For each crypto suite both sides list, the local attribute takes the remote tag, so
			// the answer's crypto lines carry the tags of the matching offer lines.
			if (remoteMediaStream.getCryptoAttributes() != null && localMediaStream.getCryptoAttributes() != null)
			{
				for (SDPCryptoAttribute remoteCryptoAttribute : remoteMediaStream.getCryptoAttributes())
				{
					for (SDPCryptoAttribute localCryptoAttribute : localMediaStream.getCryptoAttributes())
					{
						if (Global.equals(remoteCryptoAttribute.getCryptoSuite(), localCryptoAttribute.getCryptoSuite()))
						{
							localCryptoAttribute.setTag(remoteCryptoAttribute.getTag());
						}
					}
				}
			}
			
			localMediaStreams.add(localMediaStream);
		}
		
		return localMediaStreams.toArray(new ICEMediaStream[0]);
	}
	
	/**
	 * Null messages and packets are dropped; the three processPeer* methods only forward non-null
	 * data to the receive events.
	 */
	private void processPeerSCTPMessage(SCTPMessage message, int channelIndex, ICEMediaStream mediaStream)
	{
		if (message != null)
		{
			this.raiseReceiveSCTP(mediaStream, message, channelIndex);
		}
	}
	
	private void processPeerRTPPacket(RTPPacket packet, ICECandidate localCandidate, TransportAddress remoteAddress, ICEMediaFormat mediaFormat, ICEMediaStream mediaStream)
	{
		if (packet != null)
		{
			this.raiseReceiveRTP(mediaStream, mediaFormat, packet);
		}
	}
	
	private void processPeerRTCPPackets(RTCPPacket[] packets, ICECandidate localCandidate, TransportAddress remoteAddress, ICEMediaStream mediaStream)
	{
		if (packets != null)
		{
			this.raiseReceiveRTCP(mediaStream, packets);
		}
	}
	
	private void processRelayFailure(ICEMediaStream mediaStream) throws Exception
	{
		this.raiseRelayFailure(mediaStream);
	}
	
	private void processDeadStream(ICEMediaStream mediaStream) throws Exception
	{
		this.raiseDeadStream(mediaStream);
	}
	
	private void processLocalCandidate(ICECandidate candidate) throws Exception
	{
		this.raiseLocalCandidate(candidate);
	}
	
	private void processSTUNRequest(STUNMessage request, ICECandidate localCandidate, TransportAddress remoteAddress, boolean relayed) throws Exception
	{
		this.updateCandidatePair(request, localCandidate, remoteAddress, relayed);
	}
	
	private void processSendRTCPPackets(RTCPPacket[] packets, ICEMediaStream mediaStream)
	{
		this.raiseSendRTCP(mediaStream, packets);
	}
	
	/**
	 * A finished DTLS handshake or SCTP setup may clear the last gate in concludeProcessing, so
	 * both retry it.
	 */
	private void processDTLSFinished() throws Exception
	{		
		this.concludeProcessing();
	}
	
	private void processSCTPFinished() throws Exception
	{
		this.concludeProcessing();
	}
	
	private void processDTLSRemoteCertificate(byte[] remoteCert)
	{
		this.raiseRemoteCertificate(remoteCert);
	}
	
	/**
	 * Wires every stream callback to the matching agent method. Every wrapper swallows exceptions,
	 * so a failing agent handler never reaches the stream's own thread.
	 */
	private void setMediaStreamCallbacks(ICEMediaStream mediaStream) throws Exception
	{
		final ICEAgent agent = this;
		
		mediaStream.setOnDeadStream(new SingleAction<ICEMediaStream>()
		{
			public void invoke(ICEMediaStream mediaStream)
			{
				try
				{
					agent.processDeadStream(mediaStream);
				}
				catch (Exception ex)
				{
				}
			}
		});
		
		mediaStream.setOnRelayFailure(new SingleAction<ICEMediaStream>()
		{
			public void invoke(ICEMediaStream mediaStream)
			{
				try
				{
					agent.processRelayFailure(mediaStream);
				}
				catch (Exception ex)
				{
				}
			}
		});
		
		mediaStream.setOnSTUNRequest(new Action4<STUNMessage, ICECandidate, TransportAddress, Boolean>()
		{
			public void invoke(STUNMessage request, ICECandidate localCandidate, TransportAddress remoteAddress, Boolean relayed)
			{
				try
				{
					agent.processSTUNRequest(request, localCandidate, remoteAddress, relayed);
				}
				catch (Exception ex)
				{
				}
			}
		});
		
		mediaStream.setOnRTPPacket(new Action5<RTPPacket, ICECandidate, TransportAddress, ICEMediaFormat, ICEMediaStream>()
		{
			public void invoke(RTPPacket packet, ICECandidate localCandidate, TransportAddress remoteAddress, ICEMediaFormat mediaFormat, ICEMediaStream mediaStream)
			{
				try
				{
					agent.processRTPPacket(packet, localCandidate, remoteAddress, mediaFormat, mediaStream);
				}
				catch (Exception ex)
				{
				}
			}
		});

		mediaStream.setOnRTCPPackets(new Action4<RTCPPacket[], ICECandidate, TransportAddress, ICEMediaStream>()
		{
			public void invoke(RTCPPacket[] packets, ICECandidate localCandidate, TransportAddress remoteAddress, ICEMediaStream mediaStream)
			{
				try
				{
					agent.processRTCPPackets(packets, localCandidate, remoteAddress, mediaStream);
				}
				catch (Exception ex)
				{
				}
			}
		});
		
		mediaStream.setOnSCTPMessage(new Action3<SCTPMessage, Integer, ICEMediaStream>()
		{
			public void invoke(SCTPMessage message, Integer channelIndex, ICEMediaStream mediaStream)
			{
				try
				{
					agent.processSCTPMessage(message, channelIndex, mediaStream);
				}
				catch (Exception ex)
				{
				}
			}
		});

		mediaStream.setOnLocalCandidate(new SingleAction<ICECandidate>()
		{
			public void invoke(ICECandidate candidate)
			{
				try
				{
					agent.processLocalCandidate(candidate);
				}
				catch (Exception ex)
				{
				}
			}
		});
		
		mediaStream.setOnPeerClose(new SingleAction<String>()
		{
			public void invoke(String reason)
			{
				try
				{
					agent.processPeerClose(reason);
				}
				catch (Exception ex)
				{
				}
			}
		});
		
		mediaStream.setOnDTLSFinished(new EmptyAction()
		{
			public void invoke()
			{
				try
				{
					agent.processDTLSFinished();
				}
				catch (Exception ex)
				{
				}
			}
		});
		
		mediaStream.setOnSCTPFinished(new EmptyAction()
		{
			public void invoke()
			{
				try
				{
					agent.processSCTPFinished();
				}
				catch (Exception ex)
				{
				}
			}
		});
		
		mediaStream.setOnDTLSRemoteCertificate(new SingleAction<byte[]>()
		{
			public void invoke(byte[] remoteCert)
			{
				try
				{
					agent.processDTLSRemoteCertificate(remoteCert);
				}
				catch (Exception ex)
				{
				}
			}
		});
		
		mediaStream.setOnSendRTCPPackets(new DoubleAction<RTCPPacket[], ICEMediaStream>()
		{
			public void invoke(RTCPPacket[] packets, ICEMediaStream mediaStream)
			{
				try
				{
					agent.processSendRTCPPackets(packets, mediaStream);
				}
				catch (Exception ex)
				{
				}
			}
		});
		
		// Called last, after every stream callback is set.
		mediaStream.setComponentCallbacks();
	}
	
	private void processRTPPacket(RTPPacket packet, ICECandidate localCandidate, TransportAddress remoteAddress, ICEMediaFormat mediaFormat, ICEMediaStream mediaStream)
	{
		this.raisePeerRTPPacket(packet, localCandidate, remoteAddress, mediaFormat, mediaStream);
	}
	
	private void processRTCPPackets(RTCPPacket[] packets, ICECandidate localCandidate, TransportAddress remoteAddress, ICEMediaStream mediaStream)
	{
		this.raisePeerRTCPPackets(packets, localCandidate, remoteAddress, mediaStream);
	}
	
	private void processSCTPMessage(SCTPMessage message, int channelIndex, ICEMediaStream mediaStream)
	{
		this.raisePeerSCTPMessage(message, channelIndex, mediaStream);
	}
	
	private void processPeerClose(String reason) throws Exception
	{
		this.raisePeerClose(reason);
	}
	
	/**
	 * A null or empty reason becomes a default text. The link is then disconnected with peerClosed
	 * set, and down is raised again only if that disconnect completes without an exception.
	 */
	private void processPeerCloseArgs(String reason) throws Exception
	{
		if (fm.StringExtensions.isNullOrEmpty(reason))
		{
			reason = "Peer closed link.";
		}
		
		ICEDisconnectArgs disconnectArgs = new ICEDisconnectArgs(reason);
		
		final ICEAgent agent = this;
		
		disconnectArgs.setOnComplete(new SingleAction<ICEDisconnectCompleteArgs>()
			{
				public void invoke(ICEDisconnectCompleteArgs e)
				{
					try
					{
						agent.processPeerCloseArgsComplete(e);
					}
					catch (Exception ex) { }
				}
			});
		
		this.disconnect(disconnectArgs, false, false, true);
	}
	
	private void processPeerCloseArgsComplete(ICEDisconnectCompleteArgs e)
	{
		if (e.getException() == null)
		{
			this.raiseDown(e.getReason(), false, false);
		}
	}
	
	/**
	 * Adds the candidates embedded in the remote SDP, matching description i to stream i. It then
	 * drains the candidates trickled in earlier and opens addRemoteCandidate for direct adds.
	 */
	private void processEarlyRemoteCandidates(SDPMessage acceptMessage) throws Exception
	{
		for (int i = 0; i < ArrayExtensions.getLength(acceptMessage.getMediaDescriptions()); i++)
		{
			SDPMediaDescription mediaDescr = acceptMessage.getMediaDescriptions()[i];
			
			for (SDPAttribute mediaAttr : mediaDescr.getMediaAttributes())
			{
				if (mediaAttr instanceof SDPCandidateAttribute)
				{
					this.performAddRemoteCandidate(i, (SDPCandidateAttribute)mediaAttr);
				}
			}
		}

		// Double-checked under the same lock addRemoteCandidate uses, so a candidate is either
		// queued before the drain or added directly afterwards. Queued candidates are parsed only
		// now.
		if (!this._readyForRemoteCandidates)
		{
			synchronized (this._remoteCandidateQueueLock)
			{
				if (!this._readyForRemoteCandidates)
				{
					for (Candidate candidate : this._remoteCandidateQueue)
					{
						SDPCandidateAttribute candidateAttribute = (SDPCandidateAttribute)SDPAttribute.parse(candidate.getSdpCandidateAttribute());
						this.performAddRemoteCandidate(candidate.getSdpMediaIndex().getValue(), candidateAttribute);
					}

					this._remoteCandidateQueue.clear();
					this._readyForRemoteCandidates = true;
				}
			}
		}
	}
	
	/**
	 * Returns false, with a log entry, for a media index past the stream count, a non-UDP
	 * transport or a component id past the stream's component count. Otherwise the candidate gets
	 * the stream's peer credentials and is added to its component.
	 */
	private boolean performAddRemoteCandidate(int mediaIndex, SDPCandidateAttribute candidateAttribute) throws Exception
	{
		if (mediaIndex >= ArrayListExtensions.getCount(this.__mediaStreams))
		{
			Log.error("Candidate received with invalid media index.");
			return false;
		}
		
		ICEMediaStream mediaStream = ArrayListExtensions.getItem(this.__mediaStreams).get(mediaIndex);
		
		// The transport is compared in lower case, so UDP, udp and Udp are all accepted.
		if (!Global.equals(fm.StringExtensions.toLower(candidateAttribute.getProtocol()), "udp")) 
		{
			if (Log.getIsDebugEnabled())
			{
				Log.debugFormat("Could not add SDP candidate '{0}' for {1} stream. Non-UDP candidates are not supported.", new String[] { candidateAttribute.toString(), mediaStream.getSdpMediaType() }); 
			}
			return false;
		}
		else if (candidateAttribute.getComponentId() > ArrayExtensions.getLength(mediaStream.getComponents()))
		{
			if (Log.getIsDebugEnabled())
			{
				Log.debugFormat("Could not add SDP candidate '{0}' for {1} stream. Component with index {2} does not exist.", new String[] { candidateAttribute.toString(), mediaStream.getSdpMediaType(), IntegerExtensions.toString(Integer.valueOf(candidateAttribute.getComponentId())) }); 
			}
			return false;
		}
		
		// Component ids start at 1: id 1 is index 0 and id 2 is index 1.
		ICEComponent mediaStreamComponent = mediaStream.getComponents()[candidateAttribute.getComponentId() - 1];
		
		ICECandidate candidate = ICECandidate.fromSDPCandidateAttribute(candidateAttribute, mediaStreamComponent);
		candidate.setCname(mediaStream.getPeerCname());
		candidate.setUsername(mediaStream.getPeerUsername());
		candidate.setPassword(mediaStream.getPeerPassword());
		
		mediaStreamComponent.addRemoteCandidate(candidate);
		
		return true;
	}
	
	/**
	 * Pushes the current settings into both lists. Either one can be empty or, during
	 * construction, null.
	 */
	private void updateMediaStreamProps()
	{
		this.updateMediaStreamProps(this.getMediaStreams());
		this.updateMediaStreamProps(this._desiredMediaStreams);
	}
	
	private void updateMediaStreamProps(ICEMediaStream[] mediaStreams)
	{
		if (mediaStreams != null)
		{
			for (ICEMediaStream mediaStream : mediaStreams)
			{
				this.updateMediaStreamProps(mediaStream);
			}
		}
	}
	
	/**
	 * Copies every agent-level setting into one stream, then lets the stream pass them on to its
	 * components.
	 */
	private void updateMediaStreamProps(ICEMediaStream mediaStream)
	{
		mediaStream.setRole(this.getRole());
		mediaStream.setSuppressPrivateCandidates(this.getSuppressPrivateCandidates());
		mediaStream.setSuppressPublicCandidates(this.getSuppressPublicCandidates());
		mediaStream.setSuppressRelayCandidates(this.getSuppressRelayCandidates());
		mediaStream.setKeepAliveInterval(this.getKeepAliveInterval());
		mediaStream.setDeadStreamTimeout(this.getDeadStreamTimeout());
		mediaStream.setCname(this.getGeneratedCname());
		mediaStream.setUsername(this.getGeneratedUsername());
		mediaStream.setPassword(this.getGeneratedPassword());
		mediaStream.setTieBreaker(this.getTieBreaker());
		mediaStream.setDisableAutomaticReports(this.getDisableAutomaticReports());
		mediaStream.setPublicIPAddresses(this._publicIPAddresses);
		mediaStream.setVirtualAdapters(this.getVirtualAdapters());
		mediaStream.updateComponentProps();
	}

	// #region Events

	void raiseLocalCandidate(ICECandidate candidate) throws Exception
	{
		// Early mode and a ready peer skip the queue. Otherwise the candidate is queued under
		// _peerReadyLock, and the second check inside the lock catches doICE setting _peerReady in
		// between.
		if (this._peerReady || this._earlyCandidates)
		{
			this.processCandidate(candidate);
		}
		else
		{
			synchronized (this._peerReadyLock)
			{
				if (!this._peerReady)
				{
					ICELocalCandidateArgs args = new ICELocalCandidateArgs();
					args.setCandidate(candidate);
					this._candidateArgsQueue.add(args);
					return;
				}
			}
			this.processCandidate(candidate);
		}
	}	

	/**
	 * A dead stream disconnects the whole agent with a reason naming the media type. The
	 * dead-stream flag is set on the down event raised during disconnect and on the one raised
	 * when disconnect completes.
	 */
	void raiseDeadStream(ICEMediaStream mediaStream) throws Exception
	{
		ICEDisconnectArgs disconnectArgs = new ICEDisconnectArgs(fm.StringExtensions.format("Dead stream detected ({0}).", mediaStream.getSdpMediaType()));

		final ICEAgent agent = this;

		disconnectArgs.setOnComplete(new SingleAction<ICEDisconnectCompleteArgs>()
		{
			public void invoke(ICEDisconnectCompleteArgs e)
			{
				try
				{
					agent.raiseDeadStreamComplete(e);
				}
				catch (Exception ex)
				{
				}
			}
		});

		this.disconnect(disconnectArgs, true, false, false);
	}

	private void raiseDeadStreamComplete(ICEDisconnectCompleteArgs e)
	{
		if (e.getException() == null)
		{
			this.raiseDown(e.getReason(), true, false);
		}
	}

	/**
	 * Nothing happens when there are no args or no completion handler; otherwise the reason, the
	 * dynamic properties and any exception are passed on.
	 */
	private void raiseDisconnectComplete(ICEDisconnectArgs args, Exception ex)
	{
		if (args != null && args.getOnComplete() != null)
		{
			ICEDisconnectCompleteArgs e = new ICEDisconnectCompleteArgs();
			e.setDynamicProperties(args.getDynamicProperties());
			e.setReason(args.getReason());
			e.setException(ex);
			args.getOnComplete().invoke(e);
		}
	}
	
	/**
	 * Every stream is marked completed before the down event fires.
	 */
	private void raiseDown(String reason, boolean deadStreamDetected, boolean relayFailureDetected)
	{
		for (ICEMediaStream mediaStream : this.__mediaStreams)
		{
			mediaStream.setCompleted();
		}
		
		SingleAction<ICEAgentDownArgs> onDown = this._onDown;
		if (onDown != null)
		{
			ICEAgentDownArgs e = new ICEAgentDownArgs();
			e.setReason(reason);
			e.setDynamicProperties(super.getDynamicProperties());
			e.setDeadStreamDetected(deadStreamDetected);
			e.setRelayFailureDetected(relayFailureDetected);
			onDown.invoke(e);
		}
	}
	
	/**
	 * Returns the input unchanged when no handler is set.
	 */
	private ICELocalAddress[] raiseLocalAddresses(ICELocalAddress[] localAddresses)
	{
		ICELocalAddress[] localAddressesNew = localAddresses;
		
		SingleAction<ICEAgentLocalAddressesArgs> onLocalAddresses = this._onLocalAddresses;
		if (onLocalAddresses != null)
		{
			ICEAgentLocalAddressesArgs args = new ICEAgentLocalAddressesArgs();
			args.setLocalAddresses(localAddressesNew);
			args.setDynamicProperties(super.getDynamicProperties());
			onLocalAddresses.invoke(args);
			localAddressesNew = args.getLocalAddresses();
		}
		
		return localAddressesNew;
	}
	
	/**
	 * Until the agent is Completing, a peer close is queued so that up and the queued data are
	 * delivered first; concludeProcessing replays it. Otherwise the disconnect happens now.
	 */
	void raisePeerClose(String reason) throws Exception
	{
		synchronized (this._stateLock)
		{
			if (!Global.equals(this._state, ICEAgentState.Completing) && !Global.equals(this._state, ICEAgentState.Completed))
			{
				ICEPeerCloseArgs args = new ICEPeerCloseArgs();
				args.setReason(reason);
				this._peerCloseArgsQueue.add(args);
				return;
			}
		}
		this.processPeerCloseArgs(reason);
	}
	
	void raisePeerRTCPPackets(RTCPPacket[] packets, ICECandidate localCandidate, TransportAddress remoteAddress, ICEMediaStream mediaStream)
	{
		synchronized (this._stateLock)
		{
			if (!Global.equals(this._state, ICEAgentState.Completing) && !Global.equals(this._state, ICEAgentState.Completed))
			{
				ICEPeerRTCPPacketsArgs args = new ICEPeerRTCPPacketsArgs();
				args.setPackets(packets);
				args.setLocalCandidate(localCandidate);
				args.setRemoteAddress(remoteAddress);
				args.setMediaStream(mediaStream);
				this._peerRTCPPacketsArgsQueue.add(args);
				return;
			}
		}		
		this.processPeerRTCPPackets(packets, localCandidate, remoteAddress, mediaStream);
	}
	
	/**
	 * Same gating as peer close: packets are held until the agent is Completing or Completed, then
	 * delivered in arrival order by concludeProcessing.
	 */
	void raisePeerRTPPacket(RTPPacket packet, ICECandidate localCandidate, TransportAddress remoteAddress, ICEMediaFormat mediaFormat, ICEMediaStream mediaStream)
	{
		synchronized (this._stateLock)
		{
			if (!Global.equals(this._state, ICEAgentState.Completing) && !Global.equals(this._state, ICEAgentState.Completed))
			{
				ICEPeerRTPPacketArgs args = new ICEPeerRTPPacketArgs();
				args.setPacket(packet);
				args.setLocalCandidate(localCandidate);
				args.setRemoteAddress(remoteAddress);
				args.setMediaStream(mediaStream);
				args.setMediaFormat(mediaFormat);
				this._peerRTPPacketArgsQueue.add(args);
				return;
			}
		}
		this.processPeerRTPPacket(packet, localCandidate, remoteAddress, mediaFormat, mediaStream);
	}
	
	void raisePeerSCTPMessage(SCTPMessage message, int channelIndex, ICEMediaStream mediaStream)
	{
		synchronized (this._stateLock)
		{
			if (!Global.equals(this._state, ICEAgentState.Completing) && !Global.equals(this._state, ICEAgentState.Completed))
			{
				ICEPeerSCTPMessageArgs args = new ICEPeerSCTPMessageArgs();
				args.setMessage(message);
				args.setChannelIndex(channelIndex);
				args.setMediaStream(mediaStream);
				this._peerSCTPMessageArgsQueue.add(args);
				return;
			}
		}
		this.processPeerSCTPMessage(message, channelIndex, mediaStream);
	}
	
	/**
	 * mediaIndex is the stream's position among all streams. streamIndex counts only the earlier
	 * streams of the same media type. Example: for streams audio, video, audio and the stream at
	 * position 2, one earlier stream differs, so streamIndex is 1 and mediaIndex is 2.
	 */
	private void raiseReceiveRTCP(ICEMediaStream mediaStream, RTCPPacket[] packets)
	{
		int streamIndex = mediaStream.getIndex();
		int mediaIndex = mediaStream.getIndex();
		ICEMediaStream[] mediaStreams = this.getMediaStreams();
		
		// The stream's own index bounds the loop, so only streams before it are counted.
		for (int i = 0, ilen = streamIndex; i < ilen; i++)
		{
			if (!Global.equals(mediaStreams[i].getSdpMediaType(), mediaStream.getSdpMediaType()))
			{
				streamIndex--;
			}
		}
		
		SingleAction<ICEAgentReceiveRTCPArgs> onReceiveRTCP = this._onReceiveRTCP;
		if (onReceiveRTCP != null)
		{
			ICEAgentReceiveRTCPArgs e = new ICEAgentReceiveRTCPArgs();
			e.setMediaStream(mediaStream);
			e.setPackets(packets);
			e.setStreamIndex(streamIndex);
			e.setMediaIndex(mediaIndex);
			e.setDynamicProperties(super.getDynamicProperties());
			onReceiveRTCP.invoke(e);
		}
	}
	
	private void raiseReceiveRTP(ICEMediaStream mediaStream, ICEMediaFormat mediaFormat, RTPPacket packet)
	{
		int streamIndex = mediaStream.getIndex();
		int mediaIndex = mediaStream.getIndex();
		ICEMediaStream[] mediaStreams = this.getMediaStreams();
		
		for (int i = 0, ilen = streamIndex; i < ilen; i++)
		{
			if (!Global.equals(mediaStreams[i].getSdpMediaType(), mediaStream.getSdpMediaType()))
			{
				streamIndex--;
			}
		}
		
		SingleAction<ICEAgentReceiveRTPArgs> onReceiveRTP = this._onReceiveRTP;
		if (onReceiveRTP != null)
		{
			ICEAgentReceiveRTPArgs e = new ICEAgentReceiveRTPArgs();
			e.setMediaStream(mediaStream);
			e.setMediaFormat(mediaFormat);
			e.setPacket(packet);
			e.setStreamIndex(streamIndex);
			e.setMediaIndex(mediaIndex);
			e.setDynamicProperties(super.getDynamicProperties());
			onReceiveRTP.invoke(e);
		}
	}
	
	private void raiseReceiveSCTP(ICEMediaStream mediaStream, SCTPMessage message, int channelIndex)
	{
		int streamIndex = mediaStream.getIndex();
		int mediaIndex = mediaStream.getIndex();
		ICEMediaStream[] mediaStreams = this.getMediaStreams();
		
		for (int i = 0, ilen = streamIndex; i < ilen; i++)
		{
			if (!Global.equals(mediaStreams[i].getSdpMediaType(), mediaStream.getSdpMediaType()))
			{
				streamIndex--;
			}
		}

		SingleAction<ICEAgentReceiveSCTPArgs> onReceiveSCTP = this._onReceiveSCTP;
		if (onReceiveSCTP != null)
		{
			ICEAgentReceiveSCTPArgs e = new ICEAgentReceiveSCTPArgs();
			e.setMediaStream(mediaStream);
			e.setMessage(message);
			e.setChannelIndex(channelIndex);
			e.setStreamIndex(streamIndex);
			e.setMediaIndex(mediaIndex);
			e.setDynamicProperties(super.getDynamicProperties());
			onReceiveSCTP.invoke(e);
		}
	}
	
	/**
	 * A relay failure disconnects the agent in the same way as a dead stream, with the
	 * relay-failure flag set instead.
	 */
	void raiseRelayFailure(ICEMediaStream mediaStream) throws Exception
	{
		ICEDisconnectArgs disconnectArgs = new ICEDisconnectArgs(fm.StringExtensions.format("Relay failure detected ({0}).", mediaStream.getSdpMediaType()));

		final ICEAgent agent = this;

		disconnectArgs.setOnComplete(new SingleAction<ICEDisconnectCompleteArgs>()
		{
			public void invoke(ICEDisconnectCompleteArgs e)
			{
				try
				{
					agent.raiseRelayFailureComplete(e);
				}
				catch (Exception ex)
				{
				}
			}
		});

		this.disconnect(disconnectArgs, false, true, false);
	}										 
	
	private void raiseRelayFailureComplete(ICEDisconnectCompleteArgs e)
	{
		if (e.getException() == null)
		{
			this.raiseDown(e.getReason(), false, true);
		}
	}
	
	private void raiseSendRTCP(ICEMediaStream mediaStream, RTCPPacket[] packets)
	{
		int streamIndex = mediaStream.getIndex();
		int mediaIndex = mediaStream.getIndex();
		ICEMediaStream[] mediaStreams = this.getMediaStreams();
		
		for (int i = 0, ilen = streamIndex; i < ilen; i++)
		{
			if (!Global.equals(mediaStreams[i].getSdpMediaType(), mediaStream.getSdpMediaType()))
			{
				streamIndex--;
			}
		}

		SingleAction<ICEAgentSendRTCPArgs> onSendRTCP = this._onSendRTCP;
		if (onSendRTCP != null)
		{
			ICEAgentSendRTCPArgs e = new ICEAgentSendRTCPArgs();
			e.setMediaStream(mediaStream);
			e.setPackets(packets);
			e.setStreamIndex(streamIndex);
			e.setMediaIndex(mediaIndex);
			e.setDynamicProperties(super.getDynamicProperties());
			onSendRTCP.invoke(e);
		}
	}
	
	void raiseRemoteCertificate(byte[] remoteCert)
	{
		SingleAction<byte[]> onRemoteCertificate = this._onRemoteCertificate;
		if (onRemoteCertificate != null)
		{
			onRemoteCertificate.invoke(remoteCert);
		}
	}
	
	/**
	 * Marks every stream completed, then reports the initiator flag and a snapshot of the streams
	 * in use.
	 */
	private void raiseUp()
	{
		for (ICEMediaStream mediaStream : this.__mediaStreams)
		{
			mediaStream.setCompleted();
		}
		
		SingleAction<ICEAgentUpArgs> onUp = this._onUp;
		if (onUp != null)
		{
			ICEAgentUpArgs e = new ICEAgentUpArgs();
			e.setInitiator(this.getInitiator());
			e.setMediaStreams(this.getMediaStreams());
			e.setDynamicProperties(super.getDynamicProperties());
			onUp.invoke(e);
		}
	}
	
	private void raiseInit()
	{
		SingleAction<ICEAgentInitArgs> onInit = this._onInit;
		if (onInit != null)
		{
			ICEAgentInitArgs e = new ICEAgentInitArgs();
			e.setInitiator(this.getInitiator());
			e.setDynamicProperties(super.getDynamicProperties());
			onInit.invoke(e);
		}
	}
	
	/**
	 * The create and accept event raisers assume that create or accept has stored its args; they
	 * pass on the args' dynamic properties and skip any callback that is not set.
	 */
	private void raiseCreateSuccess(OfferAnswer offerAnswer)
	{
		if (this._createArgs.getOnSuccess() != null)
		{
			ICECreateSuccessArgs e = new ICECreateSuccessArgs();
			e.setDynamicProperties(this._createArgs.getDynamicProperties());
			e.setOfferAnswer(offerAnswer);
			this._createArgs.getOnSuccess().invoke(e);
		}
	}
	
	private void raiseAcceptSuccess()
	{
		if (this._acceptArgs.getOnSuccess() != null)
		{
			ICEAcceptSuccessArgs e = new ICEAcceptSuccessArgs();
			e.setOfferAnswer(this._acceptArgs.getOfferAnswer());
			e.setDynamicProperties(this._acceptArgs.getDynamicProperties());
			e.setMediaStreams(this.getMediaStreams());
			this._acceptArgs.getOnSuccess().invoke(e);
		}
	}
	
	private void raiseCreateFailure(Exception ex)
	{
		if (this._createArgs.getOnFailure() != null)
		{
			ICECreateFailureArgs e = new ICECreateFailureArgs();
			e.setDynamicProperties(this._createArgs.getDynamicProperties());
			e.setException(ex);
			this._createArgs.getOnFailure().invoke(e);
		}
	}
	
	private void raiseAcceptFailure(Exception ex)
	{
		if (this._acceptArgs.getOnFailure() != null)
		{
			ICEAcceptFailureArgs e = new ICEAcceptFailureArgs();
			e.setOfferAnswer(this._acceptArgs.getOfferAnswer());
			e.setDynamicProperties(this._acceptArgs.getDynamicProperties());
			e.setException(ex);
			this._acceptArgs.getOnFailure().invoke(e);
		}
	}
	
	private void raiseCreateComplete()
	{
		if (this._createArgs.getOnComplete() != null)
		{
			ICECreateCompleteArgs e = new ICECreateCompleteArgs();
			e.setDynamicProperties(this._createArgs.getDynamicProperties());
			this._createArgs.getOnComplete().invoke(e);
		}
	}
	
	private void raiseAcceptComplete()
	{
		if (this._acceptArgs.getOnComplete() != null)
		{
			ICEAcceptCompleteArgs e = new ICEAcceptCompleteArgs();
			e.setOfferAnswer(this._acceptArgs.getOfferAnswer());
			e.setDynamicProperties(this._acceptArgs.getDynamicProperties());
			this._acceptArgs.getOnComplete().invoke(e);
		}
	}
	
	private void raiseCandidate(Candidate candidate)
	{
		SingleAction<ICEAgentCandidateArgs> onCandidate = this._onCandidate;
		if (onCandidate != null)
		{
			ICEAgentCandidateArgs e = new ICEAgentCandidateArgs();
			e.setCandidate(candidate);
			e.setDynamicProperties(super.getDynamicProperties());
			onCandidate.invoke(e);
		}
	}
	
	// #endregion
	
	// #region Public Methods		

	public void sendSCTP(SendSCTPArgs sendMessageArgs, int mediaIndex) throws Exception 
	{
		// Sending is allowed only once the agent is Completing or Completed; any other state
		// throws.
		if (!Global.equals(this._state, ICEAgentState.Completing) && !Global.equals(this._state, ICEAgentState.Completed))
		{
			throw new Exception("Media stream is not ready.");
		}

		try
		{
			// An index outside the stream list throws here and reaches the caller.
			ICEMediaStream mediaStream = this.getMediaStreams()[mediaIndex];

			if (mediaStream.getDisabled())
			{
				throw new Exception("Media stream is unsupported by peer.");
			}
			
			try
			{
				mediaStream.sendSCTP(sendMessageArgs);
			}
			catch (Exception ex)
			{
				// A failed send tears down the whole agent, then rethrows the original exception
				// to the caller.
				this.disconnect(new ICEDisconnectArgs(fm.StringExtensions.format("Could not send SCTP. {0}", ex.getMessage())));
				throw ex;
			}
		}
		catch (Exception ex)
		{
			// The caller reports the failure through the send's failure callback.
			throw ex;
		}
	}

	/**
	 * Returns the stream's send result, or -1 when the agent is not ready, the index is out of
	 * range or the stream is disabled. It also returns -1 when the send fails or reports a closed
	 * socket; those two cases disconnect the agent first.
	 */
	public int sendRTP(RTPPacket packet, byte payloadType, int mediaIndex) throws Exception 
	{
		if (Global.equals(this._state, ICEAgentState.Completing) || Global.equals(this._state, ICEAgentState.Completed))
		{
			try
			{				
				ICEMediaStream mediaStream = this.getMediaStreams()[mediaIndex];

				if (mediaStream == null)
				{
					return -1;
				}

				if (mediaStream.getDisabled())
				{
					throw new Exception("Cannot send. Media stream is unsupported by peer.");
				}

				// The payload type is written into the caller's packet before sending.
				packet.setPayloadType(payloadType);

				try
				{
					int result = mediaStream.sendRTP(packet);

					// A closed socket is reported as a special result, not as an exception; the
					// agent disconnects and the caller gets -1.
					if (result == ICEMediaStream.getSocketClosed())
					{
						this.disconnect(new ICEDisconnectArgs("Could not send RTP. Socket closed."));
						result = -1;
					}

					return result;
				}
				catch (Exception ex)
				{
					this.disconnect(new ICEDisconnectArgs(fm.StringExtensions.format("Could not send RTP. {0}", ex.getMessage())));
					return -1;
				}
			}
			catch (Exception ex)
			{
				// The disabled-stream exception and an out-of-range index both land here and
				// become -1, without a disconnect.
				return -1;
			}
		}
		else
		{
			return -1;
		}
	}

	/**
	 * Follows sendRTP's rules: -1 when the agent is not ready, the index is out of range or the
	 * stream is disabled, and a disconnect plus -1 when the send fails or reports a closed socket.
	 */
	public int sendRTCP(RTCPPacket[] packets, int mediaIndex) throws Exception 
	{
		if (Global.equals(this._state, ICEAgentState.Completing) || Global.equals(this._state, ICEAgentState.Completed))
		{
			try
			{
				ICEMediaStream mediaStream = this.getMediaStreams()[mediaIndex];

				if (mediaStream == null)
				{
					return -1;
				}

				if (mediaStream.getDisabled())
				{
					throw new Exception("Cannot send. Media stream is unsupported by peer.");
				}

				try
				{
					int result = mediaStream.sendRTCP(packets);

					if (result == ICEMediaStream.getSocketClosed())
					{
						this.disconnect(new ICEDisconnectArgs("Could not send RTCP. Socket closed."));
						result = -1;
					}

					return result;
				}
				catch (Exception ex)
				{
					this.disconnect(new ICEDisconnectArgs(fm.StringExtensions.format("Could not send RTCP. {0}", ex.getMessage())));
					return -1;
				}
			}
			catch (Exception ex)
			{
				return -1;
			}
		}
		else
		{
			return -1;
		}
	}

	/**
	 * Forwards a keep-alive request to every stream in use, whatever the agent's state.
	 */
	public void keepAlive() throws Exception 
	{
		for (ICEMediaStream mediaStream : this.__mediaStreams)
		{
			mediaStream.keepAlive();
		}
	}

	/**
	 * Returns false, with a log entry, when the candidate has no media index. It also returns
	 * false when the candidate is queued because the remote SDP has not been applied yet.
	 * Otherwise it returns the result of adding the candidate directly.
	 */
	public boolean addRemoteCandidate(Candidate candidate) throws Exception 
	{
		if (!candidate.getSdpMediaIndex().getHasValue())
		{
			Log.error("Candidate received without media index.");
			return false;
		}
		
		// Double-checked under _remoteCandidateQueueLock, so a candidate racing with
		// processEarlyRemoteCandidates is either queued before the drain or added afterwards.
		if (!this._readyForRemoteCandidates)
		{
			synchronized (this._remoteCandidateQueueLock)
			{
				if (!this._readyForRemoteCandidates)
				{
					this._remoteCandidateQueue.add(candidate);
					return false;
				}
			}
		}
		
		// The candidate line is parsed only on this direct path; queued candidates are parsed when
		// the queue is drained.
		SDPCandidateAttribute candidateAttribute = (SDPCandidateAttribute)SDPAttribute.parse(candidate.getSdpCandidateAttribute());
		return this.performAddRemoteCandidate(candidate.getSdpMediaIndex().getValue(), candidateAttribute);
	}
	
	// #endregion
	
}
