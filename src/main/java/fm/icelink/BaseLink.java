/*
 * Abstract base for a peer link that runs a one-shot offer/answer exchange and turns the results
 * of subclass transport work into user callbacks and events. Callers first call initialize, and
 * create and accept throw until the subclass callback marks the link initialized. After that,
 * createOffer or createAnswer and accept each run once: they hand work to the abstract *Internal
 * methods and get success or failure back through callbacks that update flags under _stateLock and
 * then raise the caller's args. Remote candidates that arrive before both create and accept have
 * succeeded are buffered, and whichever of the two finishes second flushes them. The subclass
 * reports the link's lifecycle through raiseInit, raiseUp and raiseDown, which use _raisedLock
 * flags so each fires at most once and passes per-type and overall indices to every stream. The
 * send methods map a stream to its position in getStreams, and they refuse or fail when the link
 * is not opened.
 */
package fm.icelink;

import fm.ArrayExtensions;
import fm.AsyncException;
import fm.Delegate;
import fm.EmptyAction;
import fm.Global;
import fm.Guid;
import fm.IntegerExtensions;
import fm.Log;
import fm.LongExtensions;
import fm.SingleAction;
import fm.StringExtensions;

import java.util.ArrayList;

public abstract class BaseLink extends BaseConference
{
    /**
     * Set by create: true for createOffer and false for createAnswer. onCreateSuccess later copies
     * it into the created offer/answer's IsOffer flag.
     */
    private boolean __controlling;
    /**
     * Gets whether this link is the controlling party in ICE negotiations.
     * 
     */
    public boolean getControlling()
    {
        return __controlling;
    }
    /**
     * A new GUID string for each link, set in the constructor and stamped onto each offer/answer
     * this link creates.
     */
    private String __tieBreaker;
    /**
     * Gets a tiebreaker for ICE.
     * 
     */
    public String getTieBreaker()
    {
        return __tieBreaker;
    }

    /**
     * Copied into every event argument this link raises; the package-private setter below assigns
     * it.
     */
    private Conference _conference;
    public Conference getConference()
    {
        return _conference;
    }

    void setConference(Conference value)
    {
        _conference = value;
    }

    private String _peerId;
    /**
     * The ID associated with the peer.
     * 
     */
    public String getPeerId()
    {
        return _peerId;
    }

    /**
     * Sets a value indicating the ID associated with the peer.
     * 
     */
    public void setPeerId(String value)
    {
        _peerId = value;
    }

    private Object _peerState;
    /**
     * The state associated with the peer.
     * 
     */
    public Object getPeerState()
    {
        return _peerState;
    }

    /**
     * Sets a value indicating the state associated with the peer.
     * 
     */
    public void setPeerState(Object value)
    {
        _peerState = value;
    }

    /**
     * Set by raiseCandidate for public or relay candidates, and by raiseOfferAnswer when the local
     * SDP holds srflx or relay candidates. Every assignment ORs with the old value, so it never
     * goes back to false.
     */
    private boolean __reachedServer;
    /**
     * Indicates whether the server was reached during the ICE process or not.
     * 
     */
    public boolean getReachedServer()
    {
        return __reachedServer;
    }

    /**
     * Set to true only in accept, before the remote offer/answer is applied; an accept failure
     * does not clear it.
     */
    private boolean __reachedPeer;
    /**
     * Indicates whether the peer was reached during the ICE process or not.
     * 
     */
    public boolean getReachedPeer()
    {
        return __reachedPeer;
    }

    /**
     * Guarded by _stateLock like the other Is/Has flags. Create refuses to run while creating or
     * once created, and onCreateFailure resets both flags so create may be tried again.
     */
    private boolean __isCreating;
    /**
     * Indicates whether an offer or answer is currently being created.
     * 
     */
    public boolean getIsCreating()
    {
        return __isCreating;
    }

    private boolean __hasCreated;
    /**
     * Indicates whether an offer or answer has been created.
     * 
     */
    public boolean getHasCreated()
    {
        return __hasCreated;
    }

    /**
     * Accept refuses while accepting or once accepted; onAcceptFailure resets both flags so accept
     * can be called again.
     */
    private boolean __isAccepting;
    /**
     * Indicates whether an offer or answer is currently being accepted.
     * 
     */
    public boolean getIsAccepting()
    {
        return __isAccepting;
    }

    private boolean __hasAccepted;
    /**
     * Indicates whether an offer or answer has been accepted.
     * 
     */
    public boolean getHasAccepted()
    {
        return __hasAccepted;
    }

    /**
     * Close sets this under _stateLock and onCloseComplete clears it while setting __hasClosed.
     * Either flag makes a later close report an error and makes the send methods refuse.
     */
    private boolean __isClosing;
    /**
     * Indicates whether this link is currently being closed.
     * 
     */
    public boolean getIsClosing()
    {
        return __isClosing;
    }

    private boolean __hasClosed;
    /**
     * Indicates whether this link has been closed.
     * 
     */
    public boolean getHasClosed()
    {
        return __hasClosed;
    }

    /**
     * raiseInit sets __isOpening. raiseUp clears it and sets __isOpened and __hasOpened. raiseDown
     * clears __isOpening and __isOpened but leaves __hasOpened true.
     */
    private boolean __isOpening;
    /**
     * Indicates whether this link is being opened.
     * 
     */
    public boolean getIsOpening()
    {
        return __isOpening;
    }

    private boolean __hasOpened;
    /**
     * Indicates whether this link has ever been opened.
     * 
     */
    public boolean getHasOpened()
    {
        return __hasOpened;
    }

    private boolean __isOpened;
    /**
     * Indicates whether this link is currently opened.
     * 
     */
    public boolean getIsOpened()
    {
        return __isOpened;
    }

    /**
     * Set by raiseUp; raiseDown does not clear it.
     */
    private boolean __wasUp;
    /**
     * Indicates whether this link was previously up.
     * 
     */
    public boolean getWasUp()
    {
        return __wasUp;
    }

    /**
     * Stored by raiseOfferAnswer before candidate filtering runs, so this same object later
     * carries the filtered SDP.
     */
    private OfferAnswer __localOfferAnswer;
    /**
     * Gets the local offer/answer associated with this link.
     * 
     */
    public OfferAnswer getLocalOfferAnswer()
    {
        return __localOfferAnswer;
    }

    /**
     * Stored by accept after the OnRemoteOfferAnswer handlers have run and before acceptInternal
     * starts.
     */
    private OfferAnswer __remoteOfferAnswer;
    /**
     * Gets the remote offer/answer associated with this link.
     * 
     */
    public OfferAnswer getRemoteOfferAnswer()
    {
        return __remoteOfferAnswer;
    }

    /**
     * Package-private and left null by the constructor. sendRTP returns -1 while it is null or
     * shorter than the stream's media index, and raiseUp hands it to the up event as is.
     */
    Stream[] __negotiatedStreams;
    /**
     * Gets the negotiated streams associated with this link.
     * 
     */
    public Stream[] getNegotiatedStreams()
    {
        return __negotiatedStreams;
    }

    /**
     * Every local candidate that raiseCandidate passed to an OnCandidate handler, in arrival
     * order. It has its own lock, so readers can take a snapshot without touching _stateLock.
     */
    private ArrayList<Candidate> __allLocalCandidates;
    private Object __allLocalCandidatesLock;
    /**
     * Gets a list of all local candidates registered with this link.
     * 
     */
    public Candidate[] getAllLocalCandidates()
    {
        // Copying to an array inside the lock gives callers a snapshot they can iterate while new
        // candidates are still being cached.
        synchronized (__allLocalCandidatesLock)
        {
            return __allLocalCandidates.toArray(new Candidate[0]);
        }
    }

    /**
     * Gets a list of all local candidate types observed thus far.
     * 
     */
    public CandidateType[] getAllLocalCandidateTypes()
    {
        // One entry per cached candidate, in the same order, so a type appears as often as its
        // candidates do.
        ArrayList<CandidateType> types = new ArrayList<CandidateType>();

        for (Candidate candidate : getAllLocalCandidates())
        {
            types.add(candidate.getType());
        }

        return types.toArray(new CandidateType[0]);
    }

    /**
     * Remote candidates that addRemoteCandidate recorded while an OnRemoteCandidate handler was
     * registered. With no handler, a candidate is still applied or buffered but is not recorded
     * here.
     */
    private ArrayList<Candidate> __allRemoteCandidates;
    private Object __allRemoteCandidatesLock;
    /**
     * Gets a list of all remote candidates registered with this link.
     * 
     */
    public Candidate[] getAllRemoteCandidates()
    {
        synchronized (__allRemoteCandidatesLock)
        {
            return __allRemoteCandidates.toArray(new Candidate[0]);
        }
    }

    /**
     * Gets a list of all remote candidate types observed thus far.
     * 
     */
    public CandidateType[] getAllRemoteCandidateTypes()
    {
        ArrayList<CandidateType> types = new ArrayList<CandidateType>();

        for (Candidate candidate : getAllRemoteCandidates())
        {
            types.add(candidate.getType());
        }

        return types.toArray(new CandidateType[0]);
    }

    /**
     * Set by initializeComplete; create and accept throw until it is true.
     */
    private boolean _initialized;
    /**
     * The caller's args for the single run of create, accept and close, kept so the completion
     * callbacks can raise that caller's success, failure and complete callbacks.
     */
    private CreateArgs _createArgs;
    private AcceptArgs _acceptArgs;
    private CloseArgs _closeArgs;
    /**
     * Remote candidates added before both create and accept had succeeded. They are guarded by
     * _stateLock and replayed by addEarlyCandidates.
     */
    private ArrayList<Candidate> _earlyCandidates;
    /**
     * Guards the Is/Has flags and _earlyCandidates, so the candidate check in addRemoteCandidate
     * and the flush in the completion handlers cannot interleave.
     */
    private Object _stateLock;
    /**
     * The callback passed to initialize, invoked from initializeComplete once the subclass reports
     * that initialization is done.
     */
    private SingleAction<Link> _initializeCallback;

    private void cacheLocalCandidate(Candidate candidate)
    {
        synchronized (__allLocalCandidatesLock)
        {
            __allLocalCandidates.add(candidate);
        }
    }

    private void cacheRemoteCandidate(Candidate candidate)
    {
        synchronized (__allRemoteCandidatesLock)
        {
            __allRemoteCandidates.add(candidate);
        }
    }

    /**
     * Only null args are thrown to the caller. Every later problem, a second close call included,
     * is reported through the args' OnComplete with the exception instead.
     */
    public void close(CloseArgs closeArgs)
            throws Exception
    {
        if (closeArgs == null)
        {
            throw new Exception("closeArgs cannot be null.");
        }

        try
        {
            // A missing or empty reason is filled in before the args are stored, so the complete
            // event always carries a reason.
            if (StringExtensions.isNullOrEmpty(closeArgs.getReason()))
            {
                closeArgs.setReason("Close invoked.");
            }

            synchronized (_stateLock)
            {
                // The check and the set happen under one lock, so of two concurrent calls only one
                // passes. The other throws and ends in the catch below.
                if (getIsClosing() || getHasClosed())
                {
                    throw new Exception("Close can only be invoked once.");
                }

                _closeArgs = closeArgs;

                __isClosing = true;
            }

            // Completion arrives through onCloseComplete, which sets __hasClosed and raises
            // OnComplete. The wrapper catches and drops anything thrown there.
            closeInternal(closeArgs, new SingleAction<Exception>()
            {
                public void invoke(Exception p)
                {
                    try
                    {
                        onCloseComplete(p);
                    }
                    catch (Exception ex)
                    {
                    }
                }
            });
        }
        catch (Exception ex)
        {
            // Reached for the repeated-call exception and for any synchronous throw from
            // closeInternal; both go to OnComplete with the exception.
            raiseCloseComplete(closeArgs, ex);
        }
    }

    public void close()
            throws Exception
    {
        close(new CloseArgs());
    }

    /**
     * The subclass tears down its transport. The close finishes only when it invokes callback;
     * until then __isClosing stays true and __hasClosed stays false.
     */
    abstract void closeInternal(CloseArgs closeArgs, SingleAction<Exception> callback) throws Exception;


    /**
     * Gives each link a new tiebreaker and its own locks. The event-raised flags start false, so
     * init, up and down can each be claimed once.
     */
    protected BaseLink()
    {
        __tieBreaker = Guid.newGuid().toString();

        __isCreating = false;
        __hasCreated = false;

        __isAccepting = false;
        __hasAccepted = false;

        __isClosing = false;
        __hasClosed = false;

        __isOpening = false;
        __hasOpened = false;
        __isOpened = false;

        __negotiatedStreams = null;

        __allLocalCandidates = new ArrayList<Candidate>();
        __allLocalCandidatesLock = new Object();
        __allRemoteCandidates = new ArrayList<Candidate>();
        __allRemoteCandidatesLock = new Object();

        _initialized = false;

        _createArgs = null;
        _acceptArgs = null;
        _closeArgs = null;
        _earlyCandidates = new ArrayList<Candidate>();
        _stateLock = new Object();
        _initializeCallback = null;

        _raisedInit = false;
        _raisedUp = false;
        _raisedDown = false;
        _raisedLock = new Object();
    }

    /**
     * Argument, port-range and initialization problems are thrown to the caller, and a repeated
     * accept only logs a warning. Anything thrown after that is reported through the args'
     * OnFailure and then OnComplete.
     */
    public void accept(AcceptArgs acceptArgs)
            throws Exception
    {
        if (acceptArgs == null)
        {
            throw new Exception("acceptArgs cannot be null.");
        }

        // Example: an RTP range with min 50000 and max 40000 throws here, before any state
        // changes. The SCTP range is checked the same way.
        if (getRtpPortMin() > getRtpPortMax())
        {
            throw new Exception("RTPPortMin cannot be greater than RTPPortMax.");
        }

        if (getSctpPortMin() > getSctpPortMax())
        {
            throw new Exception("SCTPPortMin cannot be greater than SCTPPortMax.");
        }

        if (!_initialized)
        {
            throw new Exception("Link must be initialized before an offer/answer can be accepted.");
        }

        OfferAnswer offerAnswer = acceptArgs.getOfferAnswer();

        if (offerAnswer == null)
        {
            throw new Exception("An offer/answer must be present.");
        }

        try
        {
            synchronized (_stateLock)
            {
                // Once an accept is running or has succeeded, further calls return without
                // touching state or raising the args' callbacks.
                if (getIsAccepting() || getHasAccepted())
                {
                    Log.warn("Accept can only be invoked once.");
                    return;
                }

                _acceptArgs = acceptArgs;

                __isAccepting = true;
                __hasAccepted = false;

                __reachedPeer = true;
            }

            LinkOfferAnswerArgs linkArgs = new LinkOfferAnswerArgs();
            linkArgs.setLink((Link)this);
            linkArgs.setConference(getConference());
            linkArgs.setOfferAnswer(offerAnswer);
            linkArgs.setDynamicProperties(getDynamicProperties());

            // The handler is read into a local first, so a concurrent removal cannot make it null
            // between the check and the invoke. Every event in this class uses the same pattern.
            SingleAction<LinkOfferAnswerArgs> onRemoteOfferAnswer = _onRemoteOfferAnswer;
            if (onRemoteOfferAnswer != null)
            {
                try
                {
                    onRemoteOfferAnswer.invoke(linkArgs);
                }
                catch (Exception ex)
                {
                    // A handler exception goes to OnUnhandledException first and is rethrown
                    // asynchronously only if no handler marks it handled, so a throwing handler
                    // does not stop the accept.
                    if (!raiseUnhandledException(ex))
                    {
                        AsyncException.asyncThrow(ex, "Link -> OnRemoteOfferAnswer");
                    }
                }
            }

            // Handlers see the offer/answer before it becomes the link's remote one.
            __remoteOfferAnswer = offerAnswer;

            if (Log.getIsDebugEnabled())
            {
                logOfferAnswer(offerAnswer, false);
            }

            final BaseLink link = this;
            // acceptInternal reports back through onAcceptSuccess or onAcceptFailure; the wrappers
            // drop any exception thrown from those.
            acceptInternal(acceptArgs, new EmptyAction()
            {
                public void invoke()
                {
                    try
                    {
                        link.onAcceptSuccess();
                    }
                    catch (Exception ex)
                    {
                    }
                }
            }, new SingleAction<Exception>()
            {
                public void invoke(Exception p)
                {
                    try
                    {
                        link.onAcceptFailure(p);
                    }
                    catch (Exception ex)
                    {
                    }
                }
            });
        }
        catch (Exception ex)
        {
            // A synchronous throw from the steps above or from acceptInternal lands here. It
            // raises failure and then complete directly, without going through onAcceptFailure.
            Log.error("Could not accept offer/answer.", ex);
            raiseAcceptFailure(acceptArgs, ex);
            raiseAcceptComplete(acceptArgs);
        }
    }

    abstract void acceptInternal(AcceptArgs acceptArgs, EmptyAction onSuccess, SingleAction<Exception> onFailure) throws Exception;

    /**
     * Same as createOffer, but the link is recorded as the non-controlling side, so the result is
     * marked as an answer.
     */
    public void createAnswer(CreateArgs createArgs)
            throws Exception
    {
        create(createArgs, false);
    }

    /**
     * The subclass builds the local offer/answer and reports it to onSuccess, or reports the error
     * to onFailure. The link stays in the creating state until one of them runs.
     */
    abstract void createInternal(CreateArgs createArgs, SingleAction<OfferAnswer> onSuccess, SingleAction<Exception> onFailure) throws Exception;

    /**
     * Shared by createOffer and createAnswer. Validation errors are thrown, a repeated call only
     * warns, and later failures go to the args' OnFailure and then OnComplete.
     */
    private void create(CreateArgs createArgs, boolean controlling)
            throws Exception
    {
        if (createArgs == null)
        {
            throw new Exception("createArgs cannot be null.");
        }

        if (getRtpPortMin() > getRtpPortMax())
        {
            throw new Exception("RTPPortMin cannot be greater than RTPPortMax.");
        }

        if (getSctpPortMin() > getSctpPortMax())
        {
            throw new Exception("SCTPPortMin cannot be greater than SCTPPortMax.");
        }

        if (!_initialized)
        {
            throw new Exception("Link must be initialized before an offer/answer can be created.");
        }

        try
        {
            synchronized (_stateLock)
            {
                // Refuses while a create is running or after one has succeeded. After a failure
                // both flags are false again, so create can run again.
                if (getIsCreating() || getHasCreated())
                {
                    Log.warn("Create can only be invoked once.");
                    return;
                }

                // Recorded before the subclass runs, so both its work and onCreateSuccess can read
                // the role through getControlling.
                __controlling = controlling;

                _createArgs = createArgs;

                __isCreating = true;
                __hasCreated = false;
            }

            final BaseLink link = this;
            // createInternal reports through onCreateSuccess or onCreateFailure; the wrappers drop
            // any exception thrown from those.
            createInternal(createArgs, new SingleAction<OfferAnswer>()
            {
                public void invoke(OfferAnswer p)
                {
                    try
                    {
                        link.onCreateSuccess(p);
                    }
                    catch (Exception ex)
                    {
                    }
                }
            }, new SingleAction<Exception>()
            {
                public void invoke(Exception p)
                {
                    try
                    {
                        link.onCreateFailure(p);
                    }
                    catch (Exception ex)
                    {
                    }
                }
            });
        }
        catch (Exception ex)
        {
            Log.error("Could not create offer/answer.", ex);
            // As in onCreateFailure, create may be tried again.
            synchronized (_stateLock)
            {
                __isCreating = false;
            }
            raiseCreateFailure(createArgs, ex);
            raiseCreateComplete(createArgs);
        }
    }

    /**
     * Starts creation as the controlling party, so onCreateSuccess sets IsOffer to true on the
     * result.
     */
    public void createOffer(CreateArgs createArgs)
            throws Exception
    {
        create(createArgs, true);
    }

    /**
     * Handlers are combined with Delegate.combine and removed with Delegate.remove. Each add
     * returns the value it was given, so the caller can keep it for removal. The other events
     * below follow the same pattern.
     */
    private SingleAction<LinkCandidateArgs> _onCandidate;
    /**
     * Fired whenever a new local ICE candidate has been cleared for exchange.
     * 
     */
    public SingleAction<LinkCandidateArgs> addOnCandidate(SingleAction<LinkCandidateArgs> value)
    {
        _onCandidate = Delegate.combine(_onCandidate, value);
        return value;
    }

    public void removeOnCandidate(SingleAction<LinkCandidateArgs> value)
    {
        _onCandidate = Delegate.remove(_onCandidate, value);
    }

    /**
     * Raised by raiseDown at most once, after every stream has been told.
     */
    private SingleAction<LinkDownArgs> _onDown;
    /**
     * Fired whenever this link goes down.
     * 
     */
    public SingleAction<LinkDownArgs> addOnDown(SingleAction<LinkDownArgs> value)
    {
        _onDown = Delegate.combine(_onDown, value);
        return value;
    }

    public void removeOnDown(SingleAction<LinkDownArgs> value)
    {
        _onDown = Delegate.remove(_onDown, value);
    }

    /**
     * Raised by raiseInit at most once, and not at all if raiseDown was claimed first.
     */
    private SingleAction<LinkInitArgs> _onInit;
    /**
     * Fired whenever this link is initialized.
     * 
     */
    public SingleAction<LinkInitArgs> addOnInit(SingleAction<LinkInitArgs> value)
    {
        _onInit = Delegate.combine(_onInit, value);
        return value;
    }

    public void removeOnInit(SingleAction<LinkInitArgs> value)
    {
        _onInit = Delegate.remove(_onInit, value);
    }

    /**
     * raiseLocalAddresses returns whatever the handlers have left in the args' collection.
     */
    private SingleAction<LinkLocalAddressesArgs> _onLocalAddresses;
    /**
     * Fired with the local candidate addresses. The addresses left in the
     * event's <c>LocalAddresses</c> collection are the ones used.
     * 
     */
    public SingleAction<LinkLocalAddressesArgs> addOnLocalAddresses(SingleAction<LinkLocalAddressesArgs> value)
    {
        _onLocalAddresses = Delegate.combine(_onLocalAddresses, value);
        return value;
    }

    public void removeOnLocalAddresses(SingleAction<LinkLocalAddressesArgs> value)
    {
        _onLocalAddresses = Delegate.remove(_onLocalAddresses, value);
    }

    /**
     * Raised from raiseOfferAnswer after candidate lines of suppressed types have been removed
     * from the SDP.
     */
    private SingleAction<LinkOfferAnswerArgs> _onOfferAnswer;
    /**
     * Fired whenever a locally-created offer or answer has been cleared for remote exchange.
     * 
     */
    public SingleAction<LinkOfferAnswerArgs> addOnOfferAnswer(SingleAction<LinkOfferAnswerArgs> value)
    {
        _onOfferAnswer = Delegate.combine(_onOfferAnswer, value);
        return value;
    }

    public void removeOnOfferAnswer(SingleAction<LinkOfferAnswerArgs> value)
    {
        _onOfferAnswer = Delegate.remove(_onOfferAnswer, value);
    }

    /**
     * Raised by raiseReceiveRTCP with the packets and stream position that the subclass supplies.
     */
    private SingleAction<LinkReceiveRTCPArgs> _onReceiveRTCP;
    /**
     * Fired whenever an RTCP packet is received.
     * 
     */
    public SingleAction<LinkReceiveRTCPArgs> addOnReceiveRTCP(SingleAction<LinkReceiveRTCPArgs> value)
    {
        _onReceiveRTCP = Delegate.combine(_onReceiveRTCP, value);
        return value;
    }

    public void removeOnReceiveRTCP(SingleAction<LinkReceiveRTCPArgs> value)
    {
        _onReceiveRTCP = Delegate.remove(_onReceiveRTCP, value);
    }

    private SingleAction<LinkReceiveRTPArgs> _onReceiveRTP;
    /**
     * Fired whenever an RTP packet is received.
     * 
     */
    public SingleAction<LinkReceiveRTPArgs> addOnReceiveRTP(SingleAction<LinkReceiveRTPArgs> value)
    {
        _onReceiveRTP = Delegate.combine(_onReceiveRTP, value);
        return value;
    }

    public void removeOnReceiveRTP(SingleAction<LinkReceiveRTPArgs> value)
    {
        _onReceiveRTP = Delegate.remove(_onReceiveRTP, value);
    }

    private SingleAction<LinkReceiveSCTPArgs> _onReceiveSCTP;
    /**
     * Fired whenever an SCTP message is received.
     * 
     */
    public SingleAction<LinkReceiveSCTPArgs> addOnReceiveSCTP(SingleAction<LinkReceiveSCTPArgs> value)
    {
        _onReceiveSCTP = Delegate.combine(_onReceiveSCTP, value);
        return value;
    }

    public void removeOnReceiveSCTP(SingleAction<LinkReceiveSCTPArgs> value)
    {
        _onReceiveSCTP = Delegate.remove(_onReceiveSCTP, value);
    }

    /**
     * Raised by addRemoteCandidate before the candidate is applied or buffered.
     */
    private SingleAction<LinkCandidateArgs> _onRemoteCandidate;
    /**
     * Fired whenever a remote ICE candidate is added.
     * 
     */
    public SingleAction<LinkCandidateArgs> addOnRemoteCandidate(SingleAction<LinkCandidateArgs> value)
    {
        _onRemoteCandidate = Delegate.combine(_onRemoteCandidate, value);
        return value;
    }

    public void removeOnRemoteCandidate(SingleAction<LinkCandidateArgs> value)
    {
        _onRemoteCandidate = Delegate.remove(_onRemoteCandidate, value);
    }

    /**
     * Invoked by accept before acceptInternal runs, so it fires even when accepting then fails.
     */
    private SingleAction<LinkOfferAnswerArgs> _onRemoteOfferAnswer;
    /**
     * Fired whenever a remote offer or answer is accepted.
     * 
     */
    public SingleAction<LinkOfferAnswerArgs> addOnRemoteOfferAnswer(SingleAction<LinkOfferAnswerArgs> value)
    {
        _onRemoteOfferAnswer = Delegate.combine(_onRemoteOfferAnswer, value);
        return value;
    }

    public void removeOnRemoteOfferAnswer(SingleAction<LinkOfferAnswerArgs> value)
    {
        _onRemoteOfferAnswer = Delegate.remove(_onRemoteOfferAnswer, value);
    }

    private SingleAction<LinkSendRTCPArgs> _onSendRTCP;
    /**
     * Fired whenever a RTCP packet is sent.
     * 
     */
    public SingleAction<LinkSendRTCPArgs> addOnSendRTCP(SingleAction<LinkSendRTCPArgs> value)
    {
        _onSendRTCP = Delegate.combine(_onSendRTCP, value);
        return value;
    }

    public void removeOnSendRTCP(SingleAction<LinkSendRTCPArgs> value)
    {
        _onSendRTCP = Delegate.remove(_onSendRTCP, value);
    }

    /**
     * Raised by sendRTP after the payload checks and just before sendRTPInternal, so handlers see
     * each packet that is passed on.
     */
    private SingleAction<LinkSendRTPArgs> _onSendRTP;
    /**
     * Fired whenever an RTP packet is sent.
     * 
     */
    public SingleAction<LinkSendRTPArgs> addOnSendRTP(SingleAction<LinkSendRTPArgs> value)
    {
        _onSendRTP = Delegate.combine(_onSendRTP, value);
        return value;
    }

    public void removeOnSendRTP(SingleAction<LinkSendRTPArgs> value)
    {
        _onSendRTP = Delegate.remove(_onSendRTP, value);
    }

    /**
     * Gets the first chance at exceptions thrown by the other event handlers. Setting Handled on
     * the args stops the asynchronous rethrow.
     */
    private SingleAction<UnhandledExceptionArgs> _onUnhandledException;
    /**
     * Fired whenever an unhandled exception occurs.
     * 
     */
    public SingleAction<UnhandledExceptionArgs> addOnUnhandledException(SingleAction<UnhandledExceptionArgs> value)
    {
        _onUnhandledException = Delegate.combine(_onUnhandledException, value);
        return value;
    }

    public void removeOnUnhandledException(SingleAction<UnhandledExceptionArgs> value)
    {
        _onUnhandledException = Delegate.remove(_onUnhandledException, value);
    }

    /**
     * Raised by raiseUp at most once, after every stream has been told.
     */
    private SingleAction<LinkUpArgs> _onUp;
    /**
     * Fired whenever this link becomes opened and operational.
     * 
     */
    public SingleAction<LinkUpArgs> addOnUp(SingleAction<LinkUpArgs> value)
    {
        _onUp = Delegate.combine(_onUp, value);
        return value;
    }

    public void removeOnUp(SingleAction<LinkUpArgs> value)
    {
        _onUp = Delegate.remove(_onUp, value);
    }

    /**
     * Reports the candidate to handlers, then applies it at once if both create and accept have
     * succeeded, or buffers it for addEarlyCandidates if not.
     */
    public void addRemoteCandidate(Candidate candidate)
            throws Exception
    {
        if (candidate == null)
        {
            throw new Exception("candidate cannot be null.");
        }

        LinkCandidateArgs linkArgs = new LinkCandidateArgs();
        linkArgs.setLink((Link)this);
        linkArgs.setConference(getConference());
        linkArgs.setCandidate(candidate);
        linkArgs.setDynamicProperties(getDynamicProperties());

        SingleAction<LinkCandidateArgs> onRemoteCandidate = _onRemoteCandidate;
        if (onRemoteCandidate != null)
        {
            // Recorded only when a handler is registered, so getAllRemoteCandidates lists the
            // candidates that handlers saw.
            cacheRemoteCandidate(candidate);

            try
            {
                onRemoteCandidate.invoke(linkArgs);
            }
            catch (Exception ex)
            {
                if (!raiseUnhandledException(ex))
                {
                    AsyncException.asyncThrow(ex, "Link -> OnRemoteCandidate");
                }
            }

            if (Log.getIsDebugEnabled())
            {
                logCandidate(candidate, false);
            }
        }

        // The check and the buffering share the lock with the completion handlers. A candidate
        // checked before the flush is in the buffer that the flush replays, and one checked after
        // goes straight to the subclass.
        synchronized (_stateLock)
        {
            if (!getHasCreated() || !getHasAccepted())
            {
                _earlyCandidates.add(candidate);
                return;
            }
        }

        // Called outside the lock; an exception thrown here reaches the caller.
        addRemoteCandidateInternal(candidate);
    }

    /**
     * Applies one remote candidate in the subclass. It is also called for each buffered candidate
     * while _stateLock is held.
     */
    abstract void addRemoteCandidateInternal(Candidate remoteCandidate) throws Exception;

    /**
     * Stores the server, relay and stream settings and the callback, then lets the subclass
     * initialize. Create and accept throw until the subclass reports that it is done.
     */
    public void initialize(String[] serverAddresses, String[] relayUsernames, String[] relayPasswords, String[] relayRealms, Stream[] streams, SingleAction<Link> callback)
            throws Exception
    {
        setServerAddresses(serverAddresses);
        setRelayUsernames(relayUsernames);
        setRelayPasswords(relayPasswords);
        setRelayRealms(relayRealms);
        setStreams(streams);

        // Stored before initializeInternal runs, because initializeComplete reads it and the
        // subclass may report completion at once.
        _initializeCallback = callback;

        final BaseLink initLink = this;

        initializeInternal(new SingleAction<Link>()
        {
            public void invoke(Link p)
            {
                // Any exception thrown by the caller's callback is caught and dropped here.
                try
                {
                    initLink.initializeComplete(p);
                }
                catch (Exception ex)
                {
                }
            }
        });
    }

    /**
     * The flag is set before the caller's callback runs, so that callback may call createOffer,
     * createAnswer or accept at once.
     */
    private void initializeComplete(Link link)
    {
        SingleAction<Link> initializeCallback = _initializeCallback;

        _initialized = true;

        if (initializeCallback != null)
        {
            initializeCallback.invoke(link);
        }
    }

    /**
     * Initialization completes only when the subclass invokes callback with the link.
     */
    abstract void initializeInternal(SingleAction<Link> callback);


    /**
     * Builds one debug line such as "Remote SDP candidate (relay) for stream 1: a=candidate:...".
     * Any type other than Private or Relay is labelled public, and the stream number is left out
     * when the candidate has no media index.
     */
    private void logCandidate(Candidate candidate, boolean local)
    {
        String typeLabel = "";

        if (Global.equals(candidate.getType(), CandidateType.Private))
        {
            typeLabel = " (private)";
        }
        else if (Global.equals(candidate.getType(), CandidateType.Relay))
        {
            typeLabel = " (relay)";
        }
        else
        {
            typeLabel = " (public)";
        }

        String indexLabel = "";

        if (candidate.getSdpMediaIndex().getHasValue())
        {
            indexLabel = StringExtensions.concat(" ", IntegerExtensions.toString(candidate.getSdpMediaIndex().getValue()));
        }

        String attribute = candidate.getSdpCandidateAttribute();

        // A loop, so several trailing newlines are all stripped.
        while (attribute.endsWith("\n"))
        {
            attribute = StringExtensions.substring(attribute, 0, StringExtensions.getLength(attribute) - 1);
        }

        Log.debugFormat("{0} SDP candidate{1} for stream{2}: {3}", new String[] { local ? "Local" : "Remote", typeLabel, indexLabel, attribute });
    }

    /**
     * Logs a header such as "Local SDP offer:" followed by the SDP on the next line, with trailing
     * newlines removed.
     */
    private void logOfferAnswer(OfferAnswer offerAnswer, boolean local)
    {
        String sdp = offerAnswer.getSdpMessage();

        while (sdp.endsWith("\n"))
        {
            sdp = StringExtensions.substring(sdp, 0, StringExtensions.getLength(sdp) - 1);
        }

        Log.debugFormat(
                "{0} SDP {1}:{2}{3}",
                new String[] { local ? "Local" : "Remote", offerAnswer.getIsOffer() ? "offer" : "answer", "\n", sdp }
            );
    }

    /**
     * Resets both accept flags so accept can be called again, then raises the caller's OnFailure
     * and then OnComplete.
     */
    private void onAcceptFailure(Exception ex)
    {
        // Read before the lock. Accept stored these args before acceptInternal began, so they are
        // in place when this runs.
        AcceptArgs acceptArgs = _acceptArgs;

        synchronized (_stateLock)
        {
            __isAccepting = false;
            __hasAccepted = false;
        }

        if (acceptArgs != null)
        {
            raiseAcceptFailure(acceptArgs, ex);
            raiseAcceptComplete(acceptArgs);
        }
    }

    /**
     * Adds the buffered remote candidates; a failing candidate is logged and the rest are still
     * added. Called under _stateLock by whichever of create and accept finishes second.
     */
    private void addEarlyCandidates()
    {
        for (Candidate earlyCandidate : _earlyCandidates)
        {
            try
            {
                addRemoteCandidateInternal(earlyCandidate);
            }
            catch (Exception ex)
            {
                Log.error("Could not add early remote candidate.", ex);
            }
        }
    }

    /**
     * Marks accept as done and, if create has already succeeded, replays the buffered remote
     * candidates before raising the caller's OnSuccess and then OnComplete.
     */
    private void onAcceptSuccess()
    {
        AcceptArgs acceptArgs = _acceptArgs;

        synchronized (_stateLock)
        {
            __isAccepting = false;
            __hasAccepted = true;

            // Whichever of create and accept finishes second flushes the buffered candidates.
            if (getHasCreated())
            {
                addEarlyCandidates();
            }
        }

        if (acceptArgs != null)
        {
            raiseAcceptSuccess(acceptArgs);
            raiseAcceptComplete(acceptArgs);
        }
    }

    /**
     * ex is whatever the subclass passed to the close callback. Either way the link now counts as
     * closed and the send methods refuse.
     */
    private void onCloseComplete(Exception ex)
    {
        CloseArgs closeArgs = _closeArgs;

        synchronized (_stateLock)
        {
            __isClosing = false;
            __hasClosed = true;
        }

        if (closeArgs != null)
        {
            raiseCloseComplete(closeArgs, ex);
        }
    }

    /**
     * Resets both create flags so create may be tried again, then raises OnFailure and OnComplete.
     * Nothing is raised if no create args were stored.
     */
    private void onCreateFailure(Exception ex)
    {
        CreateArgs createArgs = _createArgs;

        synchronized (_stateLock)
        {
            __isCreating = false;
            __hasCreated = false;
        }

        if (createArgs != null)
        {
            raiseCreateFailure(createArgs, ex);
            raiseCreateComplete(createArgs);
        }
    }

    /**
     * After the flags are set and any candidate flush, the offer/answer is stamped with the role
     * and tiebreaker, filtered and published through OnOfferAnswer. Only then is it handed to the
     * caller's OnSuccess and OnComplete.
     */
    private void onCreateSuccess(OfferAnswer offerAnswer)
            throws Exception
    {
        CreateArgs createArgs = _createArgs;

        synchronized (_stateLock)
        {
            __isCreating = false;
            __hasCreated = true;

            if (getHasAccepted())
            {
                addEarlyCandidates();
            }
        }

        // Example: a link started with createOffer marks its result as an offer, and one started
        // with createAnswer marks it as an answer.
        offerAnswer.setIsOffer(getControlling());
        offerAnswer.setTieBreaker(getTieBreaker());

        // This also stores the result as the local offer/answer and may rewrite its SDP, so the
        // caller's OnSuccess sees the filtered SDP.
        raiseOfferAnswer(offerAnswer);

        if (createArgs != null)
        {
            raiseCreateSuccess(createArgs, offerAnswer);
            raiseCreateComplete(createArgs);
        }
    }

    /**
     * Recovers the caller's original args, which sendSCTP stored under this key, and reports the
     * failure through them.
     */
    private void onSendSCTPFailure(SendSCTPFailureArgs e)
    {
        SendSCTPArgs args = Global.tryCast(e.getDynamicValue("fm.icelink.baselink.sendSCTPArgs"), SendSCTPArgs.class);
        args.raiseFailure(getConference(), (Link)this, e.getException());
    }

    /**
     * The success counterpart of onSendSCTPFailure, using the same key to find the caller's args.
     */
    private void onSendSCTPSuccess(SendSCTPSuccessArgs e)
    {
        SendSCTPArgs args = Global.tryCast(e.getDynamicValue("fm.icelink.baselink.sendSCTPArgs"), SendSCTPArgs.class);
        args.raiseSuccess(getConference(), (Link)this);
    }

    /**
     * Each raise helper does nothing when the matching callback is unset. Otherwise it copies the
     * link, offer/answer and dynamic properties into new event args.
     */
    private void raiseAcceptComplete(AcceptArgs acceptArgs)
    {
        if (acceptArgs.getOnComplete() != null)
        {
            AcceptCompleteArgs completeArgs = new AcceptCompleteArgs();
            completeArgs.setLink((Link)this);
            completeArgs.setOfferAnswer(acceptArgs.getOfferAnswer());
            completeArgs.setDynamicProperties(acceptArgs.getDynamicProperties());

            acceptArgs.getOnComplete().invoke(completeArgs);
        }
    }

    /**
     * Carries the exception together with the offer/answer that failed to apply.
     */
    private void raiseAcceptFailure(AcceptArgs acceptArgs, Exception ex)
    {
        if (acceptArgs.getOnFailure() != null)
        {
            AcceptFailureArgs failureArgs = new AcceptFailureArgs();
            failureArgs.setLink((Link)this);
            failureArgs.setOfferAnswer(acceptArgs.getOfferAnswer());
            failureArgs.setDynamicProperties(acceptArgs.getDynamicProperties());
            failureArgs.setException(ex);

            acceptArgs.getOnFailure().invoke(failureArgs);
        }
    }

    private void raiseAcceptSuccess(AcceptArgs acceptArgs)
    {
        if (acceptArgs.getOnSuccess() != null)
        {
            AcceptSuccessArgs successArgs = new AcceptSuccessArgs();
            successArgs.setLink((Link)this);
            successArgs.setOfferAnswer(acceptArgs.getOfferAnswer());
            successArgs.setDynamicProperties(acceptArgs.getDynamicProperties());

            acceptArgs.getOnSuccess().invoke(successArgs);
        }
    }

    /**
     * Called for each local candidate. It notes server reachability, then forwards the candidate
     * only if its type is not suppressed.
     */
    void raiseCandidate(Candidate candidate)
            throws Exception
    {
        CandidateType type = candidate.getType();

        boolean isPrivate = Global.equals(type, CandidateType.Private);
        boolean isPublic = Global.equals(type, CandidateType.Public);
        boolean isRelay = Global.equals(type, CandidateType.Relay);

        // Updated before the suppression check, so a suppressed public or relay candidate still
        // counts as having reached the server.
        __reachedServer = __reachedServer || isPublic || isRelay;

        // Example: with relay candidates suppressed, a Relay candidate stops here while Private
        // and Public ones pass. A candidate of any other type never passes.
        if((isPrivate && !getSuppressPrivateCandidates()) ||
           (isPublic && !getSuppressPublicCandidates()) ||
           (isRelay && !getSuppressRelayCandidates()))
        {
            LinkCandidateArgs linkArgs = new LinkCandidateArgs();
            linkArgs.setLink((Link)this);
            linkArgs.setConference(getConference());
            linkArgs.setCandidate(candidate);
            linkArgs.setDynamicProperties(getDynamicProperties());

            SingleAction<LinkCandidateArgs> onCandidate = _onCandidate;
            if (onCandidate != null)
            {
                // Only candidates that passed the filter and had a registered handler are cached.
                cacheLocalCandidate(candidate);

                try
                {
                    onCandidate.invoke(linkArgs);
                }
                catch (Exception ex)
                {
                    if (!raiseUnhandledException(ex))
                    {
                        AsyncException.asyncThrow(ex, "Link -> OnCandidate");
                    }
                }

                if (Log.getIsDebugEnabled())
                {
                    logCandidate(candidate, true);
                }
            }
        }
    }

    /**
     * Used for both outcomes: ex is whatever the caller passed, and the reason comes from the
     * close args.
     */
    private void raiseCloseComplete(CloseArgs closeArgs, Exception ex)
    {
        if (closeArgs.getOnComplete() != null)
        {
            CloseCompleteArgs completeArgs = new CloseCompleteArgs();
            completeArgs.setLink((Link)this);
            completeArgs.setDynamicProperties(closeArgs.getDynamicProperties());
            completeArgs.setReason(closeArgs.getReason());
            completeArgs.setException(ex);

            closeArgs.getOnComplete().invoke(completeArgs);
        }
    }

    private void raiseCreateComplete(CreateArgs createArgs)
    {
        if (createArgs.getOnComplete() != null)
        {
            CreateCompleteArgs completeArgs = new CreateCompleteArgs();
            completeArgs.setLink((Link)this);
            completeArgs.setDynamicProperties(createArgs.getDynamicProperties());

            createArgs.getOnComplete().invoke(completeArgs);
        }
    }

    /**
     * Unlike accept, create failure args carry no offer/answer.
     */
    private void raiseCreateFailure(CreateArgs createArgs, Exception ex)
    {
        if (createArgs.getOnFailure() != null)
        {
            CreateFailureArgs failureArgs = new CreateFailureArgs();
            failureArgs.setLink((Link)this);
            failureArgs.setDynamicProperties(createArgs.getDynamicProperties());
            failureArgs.setException(ex);

            createArgs.getOnFailure().invoke(failureArgs);
        }
    }

    private void raiseCreateSuccess(CreateArgs createArgs, OfferAnswer offerAnswer)
    {
        if (createArgs.getOnSuccess() != null)
        {
            CreateSuccessArgs successArgs = new CreateSuccessArgs();
            successArgs.setLink((Link)this);
            successArgs.setDynamicProperties(createArgs.getDynamicProperties());
            successArgs.setOfferAnswer(offerAnswer);

            createArgs.getOnSuccess().invoke(successArgs);
        }
    }

    /**
     * Record which lifecycle events have been claimed. _raisedLock guards them apart from
     * _stateLock, so each claim is settled before any state flag changes.
     */
    private boolean _raisedInit;
    private boolean _raisedUp;
    private boolean _raisedDown;
    private Object _raisedLock;

    /**
     * Returns true only when this call fired the down event. It returns false if down was already
     * claimed or init was never raised; in the second case the claim still blocks a later
     * raiseInit.
     */
    boolean raiseDown(Exception exception, String reason, boolean timedOut, boolean switchingRoles, boolean deadStreamDetected, boolean relayFailureDetected, boolean newOfferReceived)
            throws Exception
    {
        synchronized (_raisedLock)
        {
            if (_raisedDown)
            {
                return false;
            }

            _raisedDown = true;

            // Example: raiseDown called before raiseInit returns false here. A later raiseInit
            // then sees _raisedDown and also returns false, so neither event fires.
            if(!_raisedInit)
            {
                return false;
            }
        }

        // __hasOpened is left alone, so it still shows that the link was up at some point.
        synchronized (_stateLock)
        {
            __isOpening = false;
            __isOpened = false;
        }

        LinkDownArgs linkArgs = new LinkDownArgs();
        linkArgs.setLink((Link)this);
        linkArgs.setConference(getConference());
        linkArgs.setException(exception);
        linkArgs.setReason(reason);
        linkArgs.setTimedOut(timedOut);
        linkArgs.setIsSwitchingRoles(switchingRoles);
        linkArgs.setDeadStreamDetected(deadStreamDetected);
        linkArgs.setRelayFailureDetected(relayFailureDetected);
        linkArgs.setNewOfferReceived(newOfferReceived);
        linkArgs.setDynamicProperties(getDynamicProperties());

        // mediaIndex counts every stream, and each per-type counter counts only streams of its
        // type. Example: streams Audio, Video, Audio give (streamIndex, mediaIndex) pairs (0,0),
        // (0,1) and (1,2). A type outside these five gets streamIndex 0.
        int mediaIndex = 0;
        int applicationIndex = 0;
        int audioIndex = 0;
        int messageIndex = 0;
        int textIndex = 0;
        int videoIndex = 0;
        for (Stream stream : getStreams())
        {
            int streamIndex = 0;
            StreamType streamType = stream.getType();

            if (streamType == StreamType.Audio)
            {
                streamIndex = audioIndex++;
            }
            else if (streamType == StreamType.Video)
            {
                streamIndex = videoIndex++;
            }
            else if (streamType == StreamType.Text)
            {
                streamIndex = textIndex++;
            }
            else if (streamType == StreamType.Application)
            {
                streamIndex = applicationIndex++;
            }
            else if (streamType == StreamType.Message)
            {
                streamIndex = messageIndex++;
            }

            // Each stream hears the down event before the link's OnDown handlers run.
            stream.raiseDown(linkArgs, streamIndex, mediaIndex);

            mediaIndex++;
        }

        SingleAction<LinkDownArgs> onDown = _onDown;
        if (onDown != null)
        {
            try
            {
                onDown.invoke(linkArgs);
            }
            catch (Exception ex)
            {
                if (!raiseUnhandledException(ex))
                {
                    AsyncException.asyncThrow(ex, "Link -> OnDown");
                }
            }
        }

        return true;
    }

    /**
     * Returns true only when this call fired the init event. A repeated call, or one made after
     * raiseDown, returns false without setting the opening flag.
     */
    boolean raiseInit(boolean initiator)
            throws Exception
    {
        synchronized (_raisedLock)
        {
            if (_raisedInit)
            {
                return false;
            }

            _raisedInit = true;

            if (_raisedDown)
            {
                return false;
            }
        }

        synchronized (_stateLock)
        {
            __isOpening = true;
        }

        LinkInitArgs linkArgs = new LinkInitArgs();
        linkArgs.setLink((Link)this);
        linkArgs.setConference(getConference());
        linkArgs.setInitiator(initiator);
        linkArgs.setDynamicProperties(getDynamicProperties());

        // Indices are derived as in raiseDown, so for an unchanged stream list both events give
        // each stream the same pair.
        int mediaIndex = 0;
        int applicationIndex = 0;
        int audioIndex = 0;
        int messageIndex = 0;
        int textIndex = 0;
        int videoIndex = 0;
        for (Stream stream : getStreams())
        {
            int streamIndex = 0;
            StreamType streamType = stream.getType();

            if (streamType == StreamType.Audio)
            {
                streamIndex = audioIndex++;
            }
            else if (streamType == StreamType.Video)
            {
                streamIndex = videoIndex++;
            }
            else if (streamType == StreamType.Text)
            {
                streamIndex = textIndex++;
            }
            else if (streamType == StreamType.Application)
            {
                streamIndex = applicationIndex++;
            }
            else if (streamType == StreamType.Message)
            {
                streamIndex = messageIndex++;
            }

            stream.raiseInit(linkArgs, streamIndex, mediaIndex);

            mediaIndex++;
        }

        SingleAction<LinkInitArgs> onInit = _onInit;
        if (onInit != null)
        {
            try
            {
                onInit.invoke(linkArgs);
            }
            catch (Exception ex)
            {
                if (!raiseUnhandledException(ex))
                {
                    AsyncException.asyncThrow(ex, "Link -> OnInit");
                }
            }
        }

        return true;
    }

    /**
     * Lets handlers filter the local addresses. The result is whatever the args hold after every
     * handler has run.
     */
    String[] raiseLocalAddresses(String[] localAddresses)
            throws Exception
    {
        LinkLocalAddressesArgs linkArgs = new LinkLocalAddressesArgs(localAddresses);
        linkArgs.setLink((Link)this);
        linkArgs.setConference(getConference());
        linkArgs.setDynamicProperties(getDynamicProperties());

        SingleAction<LinkLocalAddressesArgs> onLocalAddresses = _onLocalAddresses;
        if (onLocalAddresses != null)
        {
            try
            {
                onLocalAddresses.invoke(linkArgs);
            }
            catch (Exception ex)
            {
                if (!raiseUnhandledException(ex))
                {
                    AsyncException.asyncThrow(ex, "Link -> OnLocalAddresses");
                }
            }
        }

        return linkArgs.getLocalAddresses();
    }

    /**
     * Stores the local offer/answer, updates server reachability from its SDP, strips candidate
     * lines of suppressed types, then publishes it through OnOfferAnswer.
     */
    void raiseOfferAnswer(OfferAnswer offerAnswer)
            throws Exception
    {
        __localOfferAnswer = offerAnswer;

        // Reachability is judged from the text of the whole SDP, before any lines are removed.
        boolean hasServerReflexive = StringExtensions.indexOf(offerAnswer.getSdpMessage(), "typ srflx") > -1;
        boolean hasRelay = StringExtensions.indexOf(offerAnswer.getSdpMessage(), "typ relay") > -1;
        __reachedServer = __reachedServer || hasServerReflexive || hasRelay;

        // The SDP is rewritten only when at least one candidate type is suppressed; otherwise it
        // passes through untouched.
        if (getSuppressPrivateCandidates() || getSuppressPublicCandidates() || getSuppressRelayCandidates())
        {
            // Splitting only on newline keeps any carriage return at the end of each line, so
            // joining with newline restores CRLF separators.
            String[] sdpLines = StringExtensions.split(offerAnswer.getSdpMessage(), new char[] { '\n' });
            ArrayList<String> updatedSdpLines = new ArrayList<String>();
            for (String sdpLine : sdpLines)
            {
                if (sdpLine.startsWith("a=candidate"))
                {
                    boolean hasPrivate = StringExtensions.indexOf(sdpLine, "typ host") > -1;
                    boolean hasPublic = StringExtensions.indexOf(sdpLine, "typ srflx") > -1;
                    boolean hasRelayCandidate = StringExtensions.indexOf(sdpLine, "typ relay") > -1;

                    // Host lines count as private and srflx lines as public. Example: with private
                    // candidates suppressed, a line with "typ host" is dropped while "typ srflx"
                    // and "typ relay" lines stay. A candidate line with none of these is dropped
                    // whenever any suppression is on.
                    if ((hasPrivate && !getSuppressPrivateCandidates()) ||
                        (hasPublic && !getSuppressPublicCandidates()) ||
                        (hasRelayCandidate && !getSuppressRelayCandidates()))
                    {
                        updatedSdpLines.add(sdpLine);
                    }
                }
                else
                {
                    updatedSdpLines.add(sdpLine);
                }
            }

            offerAnswer.setSdpMessage(StringExtensions.join("\n", updatedSdpLines.toArray(new String[0])));
        }

        LinkOfferAnswerArgs linkArgs = new LinkOfferAnswerArgs();
        linkArgs.setLink((Link)this);
        linkArgs.setConference(getConference());
        linkArgs.setOfferAnswer(offerAnswer);
        linkArgs.setDynamicProperties(getDynamicProperties());

        SingleAction<LinkOfferAnswerArgs> onOfferAnswer = _onOfferAnswer;
        if (onOfferAnswer != null)
        {
            try
            {
                onOfferAnswer.invoke(linkArgs);
            }
            catch (Exception ex)
            {
                if (!raiseUnhandledException(ex))
                {
                    AsyncException.asyncThrow(ex, "Link -> OnOfferAnswer");
                }
            }
        }

        if (Log.getIsDebugEnabled())
        {
            logOfferAnswer(offerAnswer, true);
        }
    }

    /**
     * The subclass supplies the indices and negotiated stream; this only wraps them in event args.
     */
    void raiseReceiveRTCP(RTCPPacket[] packets, Stream stream, int streamIndex, int mediaIndex, Stream negotiatedStream)
            throws Exception
    {
        LinkReceiveRTCPArgs linkArgs = new LinkReceiveRTCPArgs();
        linkArgs.setLink((Link)this);
        linkArgs.setConference(getConference());
        linkArgs.setPackets(packets);
        linkArgs.setStream(stream);
        linkArgs.setStreamIndex(streamIndex);
        linkArgs.setMediaIndex(mediaIndex);
        linkArgs.setNegotiatedStream(negotiatedStream);
        linkArgs.setDynamicProperties(getDynamicProperties());

        SingleAction<LinkReceiveRTCPArgs> onReceiveRTCP = _onReceiveRTCP;
        if (onReceiveRTCP != null)
        {
            try
            {
                onReceiveRTCP.invoke(linkArgs);
            }
            catch (Exception ex)
            {
                if (!raiseUnhandledException(ex))
                {
                    AsyncException.asyncThrow(ex, "Link -> OnReceiveRTCP");
                }
            }
        }
    }

    /**
     * Unlike the send path, the subclass passes streamIndex directly instead of having it derived
     * here.
     */
    void raiseReceiveRTP(RTPPacket packet, Stream stream, int streamIndex, int mediaIndex, Stream negotiatedStream, StreamFormat streamFormat)
            throws Exception
    {
        LinkReceiveRTPArgs linkArgs = new LinkReceiveRTPArgs();
        linkArgs.setLink((Link)this);
        linkArgs.setConference(getConference());
        linkArgs.setPacket(packet);
        linkArgs.setStream(stream);
        linkArgs.setStreamIndex(streamIndex);
        linkArgs.setMediaIndex(mediaIndex);
        linkArgs.setNegotiatedStream(negotiatedStream);
        linkArgs.setStreamFormat(streamFormat);
        linkArgs.setDynamicProperties(getDynamicProperties());

        SingleAction<LinkReceiveRTPArgs> onReceiveRTP = _onReceiveRTP;
        if (onReceiveRTP != null)
        {
            try
            {
                onReceiveRTP.invoke(linkArgs);
            }
            catch (Exception ex)
            {
                if (!raiseUnhandledException(ex))
                {
                    AsyncException.asyncThrow(ex, "Link -> OnReceiveRTP");
                }
            }
        }
    }

    /**
     * channelIndex is passed to handlers unchanged, beside the stream position.
     */
    void raiseReceiveSCTP(SCTPMessage message, int channelIndex, Stream stream, int streamIndex, int mediaIndex, Stream negotiatedStream)
            throws Exception
    {
        LinkReceiveSCTPArgs linkArgs = new LinkReceiveSCTPArgs();
        linkArgs.setLink((Link)this);
        linkArgs.setConference(getConference());
        linkArgs.setMessage(message);
        linkArgs.setChannelIndex(channelIndex);
        linkArgs.setStream(stream);
        linkArgs.setStreamIndex(streamIndex);
        linkArgs.setMediaIndex(mediaIndex);
        linkArgs.setNegotiatedStream(negotiatedStream);
        linkArgs.setDynamicProperties(getDynamicProperties());

        SingleAction<LinkReceiveSCTPArgs> onReceiveSCTP = _onReceiveSCTP;
        if (onReceiveSCTP != null)
        {
            try
            {
                onReceiveSCTP.invoke(linkArgs);
            }
            catch (Exception ex)
            {
                if (!raiseUnhandledException(ex))
                {
                    AsyncException.asyncThrow(ex, "Link -> OnReceiveSCTP");
                }
            }
        }
    }

    /**
     * Same shape as raiseReceiveRTCP, for outgoing packets.
     */
    void raiseSendRTCP(RTCPPacket[] packets, Stream stream, int streamIndex, int mediaIndex, Stream negotiatedStream)
            throws Exception
    {
        LinkSendRTCPArgs linkArgs = new LinkSendRTCPArgs();
        linkArgs.setLink((Link)this);
        linkArgs.setConference(getConference());
        linkArgs.setPackets(packets);
        linkArgs.setStream(stream);
        linkArgs.setStreamIndex(streamIndex);
        linkArgs.setMediaIndex(mediaIndex);
        linkArgs.setNegotiatedStream(negotiatedStream);
        linkArgs.setDynamicProperties(getDynamicProperties());

        SingleAction<LinkSendRTCPArgs> onSendRTCP = _onSendRTCP;
        if (onSendRTCP != null)
        {
            try
            {
                onSendRTCP.invoke(linkArgs);
            }
            catch (Exception ex)
            {
                if (!raiseUnhandledException(ex))
                {
                    AsyncException.asyncThrow(ex, "Link -> OnSendRTCP");
                }
            }
        }
    }

    /**
     * Builds event args only when a handler is registered, and derives the per-type stream index
     * from mediaIndex.
     */
    void raiseSendRTP(RTPPacket packet, Stream stream, int mediaIndex, Stream negotiatedStream, StreamFormat streamFormat)
            throws Exception
    {
        SingleAction<LinkSendRTPArgs> onSendRTP = _onSendRTP;
        if (onSendRTP != null)
        {
            // streamIndex starts at mediaIndex and drops by one for each earlier stream of another
            // type, which leaves the count of earlier streams of the same type. Example: with
            // streams Audio, Video, Audio and mediaIndex 2, it starts at 2, loses one for the
            // Video and ends at 1.
            int streamIndex = mediaIndex;

            Stream[] streams = getStreams();
            for (int t = 0; t < mediaIndex; t++)
            {
                if (!Global.equals(streams[t].getType(), stream.getType()))
                {
                    streamIndex--;
                }
            }

            LinkSendRTPArgs linkArgs = new LinkSendRTPArgs();
            linkArgs.setLink((Link)this);
            linkArgs.setConference(getConference());
            linkArgs.setPacket(packet);
            linkArgs.setStream(stream);
            linkArgs.setStreamIndex(streamIndex);
            linkArgs.setMediaIndex(mediaIndex);
            linkArgs.setNegotiatedStream(negotiatedStream);
            linkArgs.setStreamFormat(streamFormat);
            linkArgs.setDynamicProperties(getDynamicProperties());

            try
            {
                onSendRTP.invoke(linkArgs);
            }
            catch (Exception ex)
            {
                if (!raiseUnhandledException(ex))
                {
                    AsyncException.asyncThrow(ex, "Link -> OnSendRTP");
                }
            }
        }
    }

    /**
     * Returns the handler's Handled flag, or false when no handler is registered; callers rethrow
     * asynchronously on false. If the handler itself throws, that exception is rethrown
     * asynchronously and the flag is still returned.
     */
    boolean raiseUnhandledException(Exception ex)
            throws Exception
    {
        SingleAction<UnhandledExceptionArgs> onUnhandledException = _onUnhandledException;
        if (onUnhandledException != null)
        {
            UnhandledExceptionArgs unhandledArgs = new UnhandledExceptionArgs();
            unhandledArgs.setException(ex);

            try
            {
                onUnhandledException.invoke(unhandledArgs);
            }
            catch (Exception handlerException)
            {
                AsyncException.asyncThrow(handlerException, "Link -> OnUnhandledException");
            }

            return unhandledArgs.getHandled();
        }

        return false;
    }

    /**
     * Claims the up event once and does not look at the init or down claims. It then marks the
     * link opened and notifies the streams and OnUp.
     */
    boolean raiseUp()
            throws Exception
    {
        synchronized (_raisedLock)
        {
            if (_raisedUp)
            {
                return false;
            }

            _raisedUp = true;
        }

        synchronized (_stateLock)
        {
            __isOpening = false;
            __isOpened = true;
            __hasOpened = true;
        }

        LinkUpArgs linkArgs = new LinkUpArgs();
        linkArgs.setLink((Link)this);
        linkArgs.setConference(getConference());
        // Handlers get the negotiated streams as they stand at this moment, which is null if none
        // were ever set.
        linkArgs.setNegotiatedStreams(getNegotiatedStreams());
        linkArgs.setDynamicProperties(getDynamicProperties());

        __wasUp = true;

        // Per-type and overall indices are computed as in raiseDown.
        int mediaIndex = 0;
        int applicationIndex = 0;
        int audioIndex = 0;
        int messageIndex = 0;
        int textIndex = 0;
        int videoIndex = 0;
        for (Stream stream : getStreams())
        {
            int streamIndex = 0;
            StreamType streamType = stream.getType();

            if (streamType == StreamType.Audio)
            {
                streamIndex = audioIndex++;
            }
            else if (streamType == StreamType.Video)
            {
                streamIndex = videoIndex++;
            }
            else if (streamType == StreamType.Text)
            {
                streamIndex = textIndex++;
            }
            else if (streamType == StreamType.Application)
            {
                streamIndex = applicationIndex++;
            }
            else if (streamType == StreamType.Message)
            {
                streamIndex = messageIndex++;
            }

            stream.raiseUp(linkArgs, streamIndex, mediaIndex);

            mediaIndex++;
        }

        SingleAction<LinkUpArgs> onUp = _onUp;
        if (onUp != null)
        {
            try
            {
                onUp.invoke(linkArgs);
            }
            catch (Exception ex)
            {
                if (!raiseUnhandledException(ex))
                {
                    AsyncException.asyncThrow(ex, "Link -> OnUp");
                }
            }
        }

        return true;
    }

    /**
     * Wraps the single packet in a one-element array.
     */
    public int sendRTCP(Stream stream, RTCPPacket packet)
            throws Exception
    {
        return sendRTCP(stream, new RTCPPacket[] { packet });
    }

    /**
     * Returns -1 when the link is not opened, is closing or closed, or when stream is null or not
     * in getStreams; otherwise it returns the result of sendRTCPInternal. Null packets throw only
     * once the open check has passed.
     */
    public int sendRTCP(Stream stream, RTCPPacket[] packets)
            throws Exception
    {
        if (!getIsOpened() || getIsClosing() || getHasClosed())
        {
            return -1;
        }

        if (packets == null)
        {
            throw new Exception("Packets cannot be null.");
        }

        if (stream == null)
        {
            return -1;
        }

        // mediaIndex ends as the stream's position in getStreams, or as the array length when
        // nothing matches under Global.equals. Example: with three streams and no match the loop
        // leaves 3, and the check below returns -1.
        int mediaIndex = 0;
        for (Stream s : getStreams())
        {
            if (Global.equals(s, stream))
            {
                break;
            }

            mediaIndex++;
        }

        if (mediaIndex == ArrayExtensions.getLength(getStreams()))
        {
            Log.warn("Could not send RTCP. Unrecognized stream.");
            return -1;
        }

        return sendRTCPInternal(packets, mediaIndex);
    }

    /**
     * Returns the sender's result, which sendRTCP passes back unchanged.
     */
    abstract int sendRTCPInternal(RTCPPacket[] packets, int mediaIndex) throws Exception;

    /**
     * Maps the stream to its media index, finds the negotiated format matching format, checks its
     * payload type, raises OnSendRTP and sends. Quiet refusals return -1, while payload types out
     * of range throw.
     */
    public int sendRTP(Stream stream, StreamFormat format, RTPPacket packet)
            throws Exception
    {
        if (!getIsOpened() || getIsClosing() || getHasClosed())
        {
            return -1;
        }

        if (packet == null)
        {
            throw new Exception("Packet cannot be null.");
        }

        if (stream == null)
        {
            return -1;
        }

        int mediaIndex = 0;
        for (Stream s : getStreams())
        {
            if (Global.equals(s, stream))
            {
                break;
            }

            mediaIndex++;
        }

        if (mediaIndex == ArrayExtensions.getLength(getStreams()))
        {
            Log.warn("Could not send RTP. Unrecognized stream.");
            return -1;
        }

        // The negotiated stream at the same position holds the formats agreed with the peer. A
        // missing list, a list that is too short or an empty slot all give -1.
        Stream[] negotiatedStreams = getNegotiatedStreams();
        if(negotiatedStreams == null || mediaIndex >= ArrayExtensions.getLength(negotiatedStreams))
        {
            return -1;
        }

        Stream negotiatedStream = negotiatedStreams[mediaIndex];
        if (negotiatedStream == null || format == null)
        {
            return -1;
        }

        // The caller's format is matched against the negotiated formats, and the payload type sent
        // comes from that match, not from format itself.
        StreamFormat negotiatedFormat = format.getMatchingNegotiatedFormat(negotiatedStream.getFormats());

        if (negotiatedFormat == null)
        {
            return -1;
        }

        // Allowed payload types are 0 to 127 except 72 to 76. For example 96 passes, while 74 and
        // 128 throw.
        int payloadType = negotiatedFormat.getPayloadType();

        if (payloadType > 127)
        {
            throw new Exception("Payload types greater than 127 are not allowed.");
        }

        if (payloadType < 0)
        {
            throw new Exception("Payload types less than 0 are not allowed.");
        }

        if (payloadType >= 72 && payloadType <= 76)
        {
            throw new Exception("Payload types 72-76 are reserved for RTCP conflict avoidance.");
        }

        // OnSendRTP receives the caller's format, while sendRTPInternal receives the negotiated
        // payload type.
        raiseSendRTP(packet, stream, mediaIndex, negotiatedStream, format);

        return sendRTPInternal(packet, payloadType, mediaIndex);
    }

    /**
     * Returns the sender's result, which sendRTP passes back unchanged.
     */
    abstract int sendRTPInternal(RTPPacket packet, int payloadType, int mediaIndex) throws Exception;

    /**
     * Reports outcomes through the caller's args: failed checks and synchronous send errors go to
     * its failure callback, and asynchronous results come back through the wrapper args. An
     * unrecognized stream only logs a warning and raises nothing.
     */
    public void sendSCTP(SendSCTPArgs sendArgs)
            throws Exception
    {
        try
        {
            if (!getIsOpened() || getIsClosing() || getHasClosed())
            {
                throw new Exception("Link is not open.");
            }

            if (sendArgs.getMessage() == null)
            {
                throw new Exception("Message cannot be null.");
            }

            if (sendArgs.getStream() == null)
            {
                throw new Exception("Stream cannot be null.");
            }

            int mediaIndex = 0;
            for (Stream s : getStreams())
            {
                if (Global.equals(s, sendArgs.getStream()))
                {
                    break;
                }

                mediaIndex++;
            }

            if (mediaIndex == ArrayExtensions.getLength(getStreams()))
            {
                Log.warn("Could not send SCTP. Unrecognized stream.");
                return;
            }

            // The message's payload type must lie from 0 to 0xffffffff.
            if (sendArgs.getMessage().getPayloadType() > 0xffffffffL)
            {
                throw new Exception(StringExtensions.format("Payload types greater than {0} are not allowed.", LongExtensions.toString(0xffffffffL)));
            }

            if (sendArgs.getMessage().getPayloadType() < 0)
            {
                throw new Exception("Payload types less than 0 are not allowed.");
            }

            // The new args carry only the channel and the message, so the subclass completes the
            // link's own callbacks rather than the caller's.
            SendSCTPArgs newArgs = new SendSCTPArgs(null, sendArgs.getChannelIndex(), sendArgs.getMessage());

            final BaseLink link = this;
            newArgs.setOnSuccess(new SingleAction<SendSCTPSuccessArgs>()
            {
                public void invoke(SendSCTPSuccessArgs p)
                {
                    try
                    {
                        link.onSendSCTPSuccess(p);
                    }
                    catch (Exception ex)
                    {
                    }
                }
            });

            newArgs.setOnFailure(new SingleAction<SendSCTPFailureArgs>()
            {
                public void invoke(SendSCTPFailureArgs p)
                {
                    try
                    {
                        link.onSendSCTPFailure(p);
                    }
                    catch (Exception ex)
                    {
                    }
                }
            });

            // the caller's args are kept so their callbacks can be raised on completion
            newArgs.setDynamicValue("fm.icelink.baselink.sendSCTPArgs", sendArgs);

            // The subclass completes newArgs; onSendSCTPSuccess and onSendSCTPFailure then take
            // the caller's args back out by key.
            sendSCTPInternal(newArgs, mediaIndex);
        }
        catch (Exception ex)
        {
            // Also reached for the open-state and argument checks above, so sendSCTP reports them
            // through the failure callback instead of throwing them.
            sendArgs.raiseFailure(getConference(), (Link)this, ex);
        }
    }

    /**
     * The subclass sends the message on the stream at mediaIndex and completes args with success
     * or failure.
     */
    abstract void sendSCTPInternal(SendSCTPArgs args, int mediaIndex) throws Exception;
}
