/*
 * Manages a set of peer-to-peer links keyed by peer ID and drives their setup. link() starts an
 * offering link, and receiveOfferAnswer starts an answering one. Each new link goes cacheLink,
 * then Link.initialize, then onLinkInitialize, which registers the link, replays queued candidates
 * and runs a stored callback that creates and sends an offer or answer through createAndSend,
 * starting a per-peer timeout. Link events pass through process and raise methods to conference
 * subscribers and the signal provider. Drops funnel through dropLink and performDropLink, and
 * three maps (links, timers, early candidates) each have their own lock.
 */
package fm.icelink;

import fm.ArrayExtensions;
import fm.AsyncException;
import fm.Delegate;
import fm.DoubleAction;
import fm.Global;
import fm.HashMapExtensions;
import fm.Holder;
import fm.IntegerExtensions;
import fm.IntegerMap;
import fm.LockedRandomizer;
import fm.Log;
import fm.SingleAction;
import fm.StringExtensions;
import fm.TimeoutTimer;

import java.util.ArrayList;
import java.util.HashMap;

public class Conference extends BaseConference
{
    /**
     * Wraps the offer/answer in AcceptArgs and hands it to the link. onSuccess may be null, as on
     * the answer path in receiveOfferAnswer. A failure is routed to onAcceptFailure, which drops
     * the link for this peer.
     */
    private void accept(Link e, OfferAnswer offerAnswer, SingleAction<AcceptSuccessArgs> onSuccess) throws Exception
    {
        AcceptArgs acceptArgs = new AcceptArgs(offerAnswer);
        acceptArgs.setOnSuccess(onSuccess);
        final Conference conference = this;
        // Exceptions thrown while handling the failure are caught and discarded in this wrapper,
        // so nothing propagates back into the link's accept call.
        acceptArgs.setOnFailure(new SingleAction<AcceptFailureArgs>() {
            public void invoke(AcceptFailureArgs e) {
                try {
                    conference.onAcceptFailure(e);
                } catch (Exception ex) {
                }
            }
        });

        e.accept(acceptArgs);
    }

    /**
     * Holds the combined handler chain built by Delegate.combine. Each raise method reads the
     * field once into a local, so it invokes whichever chain was current at that moment.
     */
    private SingleAction<LinkCandidateArgs> _onLinkCandidate;
    /**
     * Fires when a local candidate is gathered.
     */
    public SingleAction<LinkCandidateArgs> addOnLinkCandidate(SingleAction<LinkCandidateArgs> value) {
        // The argument is returned unchanged so a caller can keep it and pass the same instance to
        // removeOnLinkCandidate later.
        _onLinkCandidate = Delegate.<LinkCandidateArgs>combine(_onLinkCandidate, value);
        return value;
    }

    private SingleAction<LinkDownArgs> _onLinkDown;
    /**
     * Fires when a P2P link closes.
     */
    public SingleAction<LinkDownArgs> addOnLinkDown(SingleAction<LinkDownArgs> value) {
        _onLinkDown = Delegate.<LinkDownArgs>combine(_onLinkDown, value);
        return value;
    }

    private SingleAction<LinkInitArgs> _onLinkInit;
    /**
     * Fires when a P2P link is initialized.
     */
    public SingleAction<LinkInitArgs> addOnLinkInit(SingleAction<LinkInitArgs> value) {
        _onLinkInit = Delegate.<LinkInitArgs>combine(_onLinkInit, value);
        return value;
    }

    private SingleAction<LinkLocalAddressesArgs> _onLinkLocalAddresses;
    /**
     * Fires when the local address list changes.
     */
    public SingleAction<LinkLocalAddressesArgs> addOnLinkLocalAddresses(SingleAction<LinkLocalAddressesArgs> value) {
        _onLinkLocalAddresses = Delegate.<LinkLocalAddressesArgs>combine(_onLinkLocalAddresses, value);
        return value;
    }

    private SingleAction<LinkOfferAnswerArgs> _onLinkOfferAnswer;
    /**
     * Fires when a local offer/answer is created.
     */
    public SingleAction<LinkOfferAnswerArgs> addOnLinkOfferAnswer(SingleAction<LinkOfferAnswerArgs> value) {
        _onLinkOfferAnswer = Delegate.<LinkOfferAnswerArgs>combine(_onLinkOfferAnswer, value);
        return value;
    }

    private SingleAction<LinkReceiveRTCPArgs> _onLinkReceiveRTCP;
    /**
     * Fires when RTCP packets are received.
     */
    public SingleAction<LinkReceiveRTCPArgs> addOnLinkReceiveRTCP(SingleAction<LinkReceiveRTCPArgs> value) {
        _onLinkReceiveRTCP = Delegate.<LinkReceiveRTCPArgs>combine(_onLinkReceiveRTCP, value);
        return value;
    }

    private SingleAction<LinkReceiveRTPArgs> _onLinkReceiveRTP;
    /**
     * Fires when RTP packets are received.
     */
    public SingleAction<LinkReceiveRTPArgs> addOnLinkReceiveRTP(SingleAction<LinkReceiveRTPArgs> value) {
        _onLinkReceiveRTP = Delegate.<LinkReceiveRTPArgs>combine(_onLinkReceiveRTP, value);
        return value;
    }

    private SingleAction<LinkReceiveSCTPArgs> _onLinkReceiveSCTP;
    /**
     * Fires when SCTP packets are received.
     */
    public SingleAction<LinkReceiveSCTPArgs> addOnLinkReceiveSCTP(SingleAction<LinkReceiveSCTPArgs> value) {
        _onLinkReceiveSCTP = Delegate.<LinkReceiveSCTPArgs>combine(_onLinkReceiveSCTP, value);
        return value;
    }

    private SingleAction<LinkCandidateArgs> _onLinkRemoteCandidate;
    /**
     * Fires when a remote candidate is received.
     */
    public SingleAction<LinkCandidateArgs> addOnLinkRemoteCandidate(SingleAction<LinkCandidateArgs> value) {
        _onLinkRemoteCandidate = Delegate.<LinkCandidateArgs>combine(_onLinkRemoteCandidate, value);
        return value;
    }

    private SingleAction<LinkOfferAnswerArgs> _onLinkRemoteOfferAnswer;
    /**
     * Fires when a remote offer/answer is received.
     */
    public SingleAction<LinkOfferAnswerArgs> addOnLinkRemoteOfferAnswer(SingleAction<LinkOfferAnswerArgs> value) {
        _onLinkRemoteOfferAnswer = Delegate.<LinkOfferAnswerArgs>combine(_onLinkRemoteOfferAnswer, value);
        return value;
    }

    private SingleAction<LinkSendRTCPArgs> _onLinkSendRTCP;
    /**
     * Fires when RTCP packets are sent.
     */
    public SingleAction<LinkSendRTCPArgs> addOnLinkSendRTCP(SingleAction<LinkSendRTCPArgs> value) {
        _onLinkSendRTCP = Delegate.<LinkSendRTCPArgs>combine(_onLinkSendRTCP, value);
        return value;
    }

    private SingleAction<LinkSendRTPArgs> _onLinkSendRTP;
    /**
     * Fires when RTP packets are sent.
     */
    public SingleAction<LinkSendRTPArgs> addOnLinkSendRTP(SingleAction<LinkSendRTPArgs> value) {
        _onLinkSendRTP = Delegate.<LinkSendRTPArgs>combine(_onLinkSendRTP, value);
        return value;
    }

    private SingleAction<LinkUpArgs> _onLinkUp;
    /**
     * Fires when a P2P link opens.
     */
    public SingleAction<LinkUpArgs> addOnLinkUp(SingleAction<LinkUpArgs> value) {
        _onLinkUp = Delegate.<LinkUpArgs>combine(_onLinkUp, value);
        return value;
    }

    /**
     * Subscribers may set the Handled flag on UnhandledExceptionArgs. raiseUnhandledException
     * returns that flag, and when it is false the raise methods rethrow the exception
     * asynchronously through AsyncException.
     */
    private SingleAction<UnhandledExceptionArgs> _onUnhandledException;
    /**
     * Fires when an exception goes unhandled.
     */
    public SingleAction<UnhandledExceptionArgs> addOnUnhandledException(SingleAction<UnhandledExceptionArgs> value) {
        _onUnhandledException = Delegate.<UnhandledExceptionArgs>combine(_onUnhandledException, value);
        return value;
    }

    /**
     * Creates a timer whose state is the link itself, which timerTimeoutCallback casts back. At
     * most one timer per peer ID is kept: an existing timer is stopped and replaced. Calling
     * createAndSend again for the same peer therefore restarts the countdown rather than running
     * two.
     */
    private TimeoutTimer addTimeoutTimer(Link e) throws Exception
    {
        final Conference conference = this;
        TimeoutTimer timer = new TimeoutTimer(new SingleAction<Object>() {
            public void invoke(Object state) {
                try {
                    conference.timerTimeoutCallback(state);
                } catch (Exception ex) {
                }
            }
        }, e);

        synchronized (_timeoutTimersLock)
        {
            if (_timeoutTimers.containsKey(e.getPeerId()))
            {
                HashMapExtensions.getItem(_timeoutTimers).get(e.getPeerId()).stop();
                HashMapExtensions.remove(_timeoutTimers, e.getPeerId());
            }

            HashMapExtensions.getItem(_timeoutTimers).put(e.getPeerId(), timer);
        }
        return timer;
    }

    /**
     * Removes and then re-adds the same handler instances built in the constructor. A second call
     * on a link that is already wired then leaves one subscription per event instead of two.
     */
    private void attachEvents(Link e)
    {
        e.removeOnRemoteOfferAnswer(_onLinkRemoteOfferAnswerEvent);
        e.removeOnCandidate(_onLinkCandidateEvent);
        e.removeOnRemoteCandidate(_onLinkRemoteCandidateEvent);
        e.removeOnLocalAddresses(_onLinkLocalAddressesEvent);
        e.removeOnInit(_onLinkInitEvent);
        e.removeOnUp(_onLinkUpEvent);
        e.removeOnReceiveRTP(_onLinkReceiveRTPEvent);
        e.removeOnReceiveSCTP(_onLinkReceiveSCTPEvent);
        e.removeOnReceiveRTCP(_onLinkReceiveRTCPEvent);
        e.removeOnSendRTP(_onLinkSendRTPEvent);
        e.removeOnSendRTCP(_onLinkSendRTCPEvent);
        e.removeOnDown(_onLinkDownEvent);

        e.addOnRemoteOfferAnswer(_onLinkRemoteOfferAnswerEvent);
        e.addOnCandidate(_onLinkCandidateEvent);
        e.addOnRemoteCandidate(_onLinkRemoteCandidateEvent);
        e.addOnLocalAddresses(_onLinkLocalAddressesEvent);
        e.addOnInit(_onLinkInitEvent);
        e.addOnUp(_onLinkUpEvent);
        e.addOnReceiveRTP(_onLinkReceiveRTPEvent);
        e.addOnReceiveSCTP(_onLinkReceiveSCTPEvent);
        e.addOnReceiveRTCP(_onLinkReceiveRTCPEvent);
        e.addOnSendRTP(_onLinkSendRTPEvent);
        e.addOnSendRTCP(_onLinkSendRTCPEvent);
        e.addOnDown(_onLinkDownEvent);
    }

    /**
     * Reads the provider field once into a local, and a null provider means nothing is attached.
     * Removing before adding keeps a repeated call from subscribing the handlers twice.
     */
    private void attachSignalEvents()
    {
        SignalProvider signalProvider = __signalProvider;
        if (null != signalProvider)
        {
            signalProvider.removeReceivedOfferAnswer(_receivedOfferAnswerEvent);
            signalProvider.removeReceivedCandidate(_receivedCandidateEvent);

            signalProvider.addReceivedOfferAnswer(_receivedOfferAnswerEvent);
            signalProvider.addReceivedCandidate(_receivedCandidateEvent);
        }
    }

    /**
     * Creates a link and starts initializing it unless the max-links cap is reached. The peer ID,
     * peer state, callback and caller state ride on the link as dynamic values until
     * onLinkInitialize reads them back, so the callback runs only after initialization. When the
     * cap blocks creation, the callback runs at once with a null link, which both callers treat as
     * nothing to do.
     */
    private void cacheLink(String peerId, Object peerState, DoubleAction<Link, Object> callback, Object state) throws Exception
    {
        Link link = null;

        // Example: maxLinks 2 with two entries in _links creates nothing, while maxLinks 0 or
        // below never blocks. The count covers only links already registered by onLinkInitialize,
        // not links still initializing.
        if (getMaxLinks() <= 0 || HashMapExtensions.getCount(_links) < getMaxLinks())
        {
            link = new Link();

            if (null != peerId)
            {
                link.setDynamicValue(_peerIdKey, peerId);
            }

            if (null != peerState)
            {
                link.setDynamicValue(_peerStateKey, peerState);
            }

            // The callback is stored even though null peer ID, peer state and caller state are
            // skipped, because onLinkInitialize casts and invokes it unconditionally.
            link.setDynamicValue(_callbackKey, callback);

            if (null != state)
            {
                link.setDynamicValue(_stateKey, state);
            }

            // Builds parallel arrays with one entry per server address. A relay credential array
            // that is null or shorter than the address list is padded with empty strings, so three
            // servers and one username give the usernames [username, "", ""]. With no server
            // addresses configured, all four arrays stay null.
            String[] serverAddresses = null, relayUsernames = null, relayPasswords = null, relayRealms = null;
            if (null != super.getServerAddresses())
            {
                serverAddresses = new String[super.getServerAddresses().length];
                relayUsernames = new String[super.getServerAddresses().length];
                relayPasswords = new String[super.getServerAddresses().length];
                relayRealms = new String[super.getServerAddresses().length];
                for (int i = 0; i < serverAddresses.length; i++)
                {
                    serverAddresses[i] = super.getServerAddresses()[i];
                    relayUsernames[i] = null != super.getRelayUsernames() && i < super.getRelayUsernames().length ? super.getRelayUsernames()[i] : "";
                    relayPasswords[i] = null != super.getRelayPasswords() && i < super.getRelayPasswords().length ? super.getRelayPasswords()[i] : "";
                    relayRealms[i] = null != super.getRelayRealms() && i < super.getRelayRealms().length ? super.getRelayRealms()[i] : "";
                }

                // Shuffles in place from the last index down, swapping each slot i with index k
                // from LockedRandomizer.next(i + 1), in the Fisher–Yates pattern. All four arrays
                // swap at the same pair of indices, so each address keeps its own username,
                // password and realm. A list of one address is left as it is.
                if (getRandomizeServers() && serverAddresses.length > 1)
                {
                    for (int i = serverAddresses.length - 1; i > 0; i--)
                    {
                        int k = LockedRandomizer.next(i + 1);

                        String serverAddress = serverAddresses[i];
                        serverAddresses[i] = serverAddresses[k];
                        serverAddresses[k] = serverAddress;

                        String relayUsername = relayUsernames[i];
                        relayUsernames[i] = relayUsernames[k];
                        relayUsernames[k] = relayUsername;

                        String relayPassword = relayPasswords[i];
                        relayPasswords[i] = relayPasswords[k];
                        relayPasswords[k] = relayPassword;

                        String relayRealm = relayRealms[i];
                        relayRealms[i] = relayRealms[k];
                        relayRealms[k] = relayRealm;
                    }
                }
            }

            // Initialization continues in onLinkInitialize. Any exception thrown there is caught
            // and discarded by this wrapper.
            final Conference conference = this;
            link.initialize(serverAddresses, relayUsernames, relayPasswords, relayRealms, super.getStreams(), new SingleAction<Link>() {
                public void invoke(Link link) {
                    try {
                        conference.onLinkInitialize(link);
                    } catch (Exception ex) {
                    }
                }
            });
        }

        // A null link here means the cap blocked creation. A created link's callback waits for
        // onLinkInitialize instead.
        if (null == link)
        {
            callback.invoke(link, state);
        }
    }

    /**
     * Initializes a new Conference with a list of server addresses, and a single stream.
     */
    public Conference(String[] serverAddresses, Stream stream) throws Exception
    {
        // Every public constructor ends up in the (String[], Stream[]) constructor, which runs the
        // private constructor first.
        this(serverAddresses, new Stream[] { stream });
    }

    /**
     * Initializes a new Conference with a server host name and port, and a single stream.
     */
    public Conference(String serverAddress, int serverPort, Stream stream) throws Exception
    {
        // Joins host and port with a colon, so a host "host" and port 3478 become the single
        // address "host:3478".
        this(new String[] { StringExtensions.format("{0}:{1}", serverAddress, IntegerExtensions.toString(serverPort)) }, new Stream[] { stream });
    }

    /**
     * Initializes a new Conference with a single stream.
     */
    public Conference(Stream stream) throws Exception
    {
        // An empty server array gives each link zero server addresses, which timerTimeoutCallback
        // reports as no STUN/TURN server provided.
        this(new String[0], new Stream[] { stream });
    }

    /**
     * Initializes a new Conference with a set of streams.
     */
    public Conference(Stream[] streams) throws Exception
    {
        this(new String[0], streams);
    }

    /**
     * Initializes a new Conference with a server address, and a set of streams.
     */
    public Conference(String serverAddress, Stream[] streams) throws Exception
    {
        this(new String[] { serverAddress }, streams);
    }

    /**
     * Initializes a new Conference with a server address, and a single stream.
     */
    public Conference(String serverAddress, Stream stream) throws Exception
    {
        this(new String[] { serverAddress }, new Stream[] { stream });
    }

    /**
     * Initializes a new Conference with a server host name and port, and a set of streams.
     */
    public Conference(String serverAddress, int serverPort, Stream[] streams) throws Exception
    {
        this(new String[] { StringExtensions.format("{0}:{1}", serverAddress, IntegerExtensions.toString(serverPort)) }, streams);
    }

    /**
     * Key under which cacheLink parks the completion callback on a link. onLinkInitialize reads it
     * and then clears it.
     */
    private static String _callbackKey = "fm.icelink.conference.callback";
    /**
     * Candidates that arrived before their peer's link was registered, keyed by peer ID.
     * receiveCandidate fills this map and onLinkInitialize drains it, both under
     * _earlyCandidatesLock.
     */
    private HashMap<String, ArrayList<Candidate>> _earlyCandidates = new HashMap<String, ArrayList<Candidate>>();
    private Object _earlyCandidatesLock = new Object();
    /**
     * Registered links keyed by peer ID, guarded by _linksLock. Entries are added only in
     * onLinkInitialize and removed only in performDropLink.
     */
    private HashMap<String, Link> _links = new HashMap<String, Link>();
    private Object _linksLock = new Object();
    private int _maxLinks;
    private static String _peerIdKey = "fm.icelink.conference.peerId";
    private static String _peerStateKey = "fm.icelink.conference.peerState";
    /**
     * Prefixes that isPrivate matches against lowercased candidate addresses: IPv4 loopback and
     * private ranges (with 172.16 through 172.31 listed one by one), IPv6 loopback, and the fc/fd
     * unique-local prefixes.
     */
    private String[] _privatePrefixes = new String[] { "127.", "10.", "172.16", "172.17", "172.18", "172.19", "172.20", "172.21", "172.22", "172.23", "172.24", "172.25", "172.26", "172.27", "172.28", "172.29", "172.30", "172.31", "192.168.", "::1", "fc", "fd" };
    private boolean _randomizeServers;
    private SingleAction<ReceiveCandidateArgs> _receivedCandidateEvent;
    private SingleAction<ReceiveOfferAnswerArgs> _receivedOfferAnswerEvent;
    private static String _stateKey = "fm.icelink.conference.state";
    private int _timeout;
    /**
     * One pending establishment timer per peer ID, guarded by _timeoutTimersLock. A timer leaves
     * this map when its link comes up, is dropped or times out.
     */
    private HashMap<String, TimeoutTimer> _timeoutTimers = new HashMap<String, TimeoutTimer>();
    private Object _timeoutTimersLock = new Object();

    /**
     * These handler instances are kept in fields so that detachEvents removes exactly the objects
     * attachEvents added. A fresh instance would not match the registered one.
     */
    private SingleAction<LinkCandidateArgs> _onLinkCandidateEvent;
    private SingleAction<LinkCandidateArgs> _onLinkRemoteCandidateEvent;
    private SingleAction<LinkLocalAddressesArgs> _onLinkLocalAddressesEvent;
    private SingleAction<LinkInitArgs> _onLinkInitEvent;
    private SingleAction<LinkUpArgs> _onLinkUpEvent;
    private SingleAction<LinkDownArgs> _onLinkDownEvent;
    private SingleAction<LinkReceiveRTPArgs> _onLinkReceiveRTPEvent;
    private SingleAction<LinkReceiveRTCPArgs> _onLinkReceiveRTCPEvent;
    private SingleAction<LinkReceiveSCTPArgs> _onLinkReceiveSCTPEvent;
    private SingleAction<LinkSendRTPArgs> _onLinkSendRTPEvent;
    private SingleAction<LinkSendRTCPArgs> _onLinkSendRTCPEvent;
    private SingleAction<LinkOfferAnswerArgs> _onLinkRemoteOfferAnswerEvent;

    /**
     * Sets the default establishment timeout to 30000 ms and builds each link handler and signal
     * handler once. Each wrapper forwards to a process method and discards any exception that
     * method throws.
     */
    private Conference() throws Exception
    {
        setTimeout(30000);

        final Conference conference = this;
        _onLinkRemoteOfferAnswerEvent = new SingleAction<LinkOfferAnswerArgs>() {
            public void invoke(LinkOfferAnswerArgs e) {
                try {
                    conference.processOnLinkRemoteOfferAnswer(e);
                } catch (Exception ex) {
                }
            }
        };

        _onLinkCandidateEvent = new SingleAction<LinkCandidateArgs>() {
            public void invoke(LinkCandidateArgs e) {
                try {
                    conference.processOnLinkCandidate(e);
                } catch (Exception ex) {
                }
            }
        };

        _onLinkRemoteCandidateEvent = new SingleAction<LinkCandidateArgs>() {
            public void invoke(LinkCandidateArgs e) {
                try {
                    conference.processOnLinkRemoteCandidate(e);
                } catch (Exception ex) {
                }
            }
        };

        _onLinkLocalAddressesEvent = new SingleAction<LinkLocalAddressesArgs>() {
            public void invoke(LinkLocalAddressesArgs e) {
                try {
                    conference.processOnLinkLocalAddresses(e);
                } catch (Exception ex) {
                }
            }
        };

        _onLinkInitEvent = new SingleAction<LinkInitArgs>() {
            public void invoke(LinkInitArgs e) {
                try {
                    conference.processOnLinkInit(e);
                } catch (Exception ex) {
                }
            }
        };

        _onLinkUpEvent = new SingleAction<LinkUpArgs>() {
            public void invoke(LinkUpArgs e) {
                try {
                    conference.processOnLinkUp(e);
                } catch (Exception ex) {
                }
            }
        };

        _onLinkDownEvent = new SingleAction<LinkDownArgs>() {
            public void invoke(LinkDownArgs e) {
                try {
                    conference.processOnLinkDown(e);
                } catch (Exception ex) {
                }
            }
        };

        _onLinkReceiveRTPEvent = new SingleAction<LinkReceiveRTPArgs>() {
            public void invoke(LinkReceiveRTPArgs e) {
                try {
                    conference.processOnLinkReceiveRTP(e);
                } catch (Exception ex) {
                }
            }
        };

        _onLinkReceiveRTCPEvent = new SingleAction<LinkReceiveRTCPArgs>() {
            public void invoke(LinkReceiveRTCPArgs e) {
                try {
                    conference.processOnLinkReceiveRTCP(e);
                } catch (Exception ex) {
                }
            }
        };

        _onLinkReceiveSCTPEvent = new SingleAction<LinkReceiveSCTPArgs>() {
            public void invoke(LinkReceiveSCTPArgs e) {
                try {
                    conference.processOnLinkReceiveSCTP(e);
                } catch (Exception ex) {
                }
            }
        };

        _onLinkSendRTPEvent = new SingleAction<LinkSendRTPArgs>() {
            public void invoke(LinkSendRTPArgs e) {
                try {
                    conference.processOnLinkSendRTP(e);
                } catch (Exception ex) {
                }
            }
        };

        _onLinkSendRTCPEvent = new SingleAction<LinkSendRTCPArgs>() {
            public void invoke(LinkSendRTCPArgs e) {
                try {
                    conference.processOnLinkSendRTCP(e);
                } catch (Exception ex) {
                }
            }
        };

        _receivedOfferAnswerEvent = new SingleAction<ReceiveOfferAnswerArgs>() {
            public void invoke(ReceiveOfferAnswerArgs e) {
                try {
                    conference.processReceivedOfferAnswer(e);
                } catch (Exception ex) {
                }
            }
        };

        _receivedCandidateEvent = new SingleAction<ReceiveCandidateArgs>() {
            public void invoke(ReceiveCandidateArgs e) {
                try {
                    conference.processReceivedCandidate(e);
                } catch (Exception ex) {
                }
            }
        };
    }

    /**
     * Initializes a new Conference with a server list, and a set of streams.
     */
    public Conference(String[] serverAddresses, Stream[] streams) throws Exception
    {
        // Runs the private constructor first, so the handler fields exist before any link or
        // signal provider can use them.
        this();

        super.setServerAddresses(serverAddresses);
        super.setStreams(streams);
    }

    /**
     * Starts the establishment countdown before asking the link for an offer or answer, so time
     * spent creating and signalling counts toward the timeout. On success, onCreateSuccess sends
     * the result through the signal provider. On failure, onCreateFailure drops the link.
     */
    private void createAndSend(final Link e, final boolean initiator) throws Exception
    {
        TimeoutTimer timer = addTimeoutTimer(e);
        // A negative timeout is only logged here, and the value is still passed to start
        // unchanged.
        if (getTimeout() < 0)
        {
            Log.info("Conference timeout disabled. Link will not time out.");
        }
        timer.start(getTimeout());

        CreateArgs args = new CreateArgs();

        final Conference conference = this;
        args.setOnFailure(new SingleAction<CreateFailureArgs>() {
            public void invoke(CreateFailureArgs failureArgs) {
                try {
                    conference.onCreateFailure(failureArgs);
                } catch (Exception ex) {
                }
            }
        });

        args.setOnSuccess(new SingleAction<CreateSuccessArgs>() {
            public void invoke(CreateSuccessArgs successArgs) {
                try {
                    conference.onCreateSuccess(successArgs);
                } catch (Exception ex) {
                }
            }
        });

        // initiator is true when this side called link() and makes the offer, and false when it is
        // answering a received offer.
        if (initiator)
        {
            e.createOffer(args);
        }
        else
        {
            e.createAnswer(args);
        }
    }

    private void createAndSendAnswer(Link e) throws Exception
    {
        createAndSend(e, false);
    }

    private void createAndSendOffer(Link e) throws Exception
    {
        createAndSend(e, true);
    }

    /**
     * Must use the same instances that attachEvents added. performDropLink calls it so a dropped
     * link no longer reaches this conference's handlers.
     */
    private void detachEvents(Link e)
    {
        e.removeOnRemoteOfferAnswer(_onLinkRemoteOfferAnswerEvent);
        e.removeOnCandidate(_onLinkCandidateEvent);
        e.removeOnRemoteCandidate(_onLinkRemoteCandidateEvent);
        e.removeOnLocalAddresses(_onLinkLocalAddressesEvent);
        e.removeOnInit(_onLinkInitEvent);
        e.removeOnUp(_onLinkUpEvent);
        e.removeOnReceiveRTP(_onLinkReceiveRTPEvent);
        e.removeOnReceiveSCTP(_onLinkReceiveSCTPEvent);
        e.removeOnReceiveRTCP(_onLinkReceiveRTCPEvent);
        e.removeOnSendRTP(_onLinkSendRTPEvent);
        e.removeOnSendRTCP(_onLinkSendRTCPEvent);
        e.removeOnDown(_onLinkDownEvent);
    }

    private void detachSignalEvents()
    {
        SignalProvider signalProvider = __signalProvider;
        if (null != signalProvider)
        {
            signalProvider.removeReceivedOfferAnswer(_receivedOfferAnswerEvent);
            signalProvider.removeReceivedCandidate(_receivedCandidateEvent);
        }
    }

    /**
     * Central drop path, and every flag is passed through to the link's down event. When a timer
     * is registered and the caller is not the timeout itself, the timer is stopped. If stop
     * returns false, the timeout callback is already under way and will drop the link with
     * timedOut true, so this call returns true without dropping. Otherwise, or when no timer
     * exists, performDropLink does the work and its result is returned.
     */
    private boolean dropLink(String peerId, Exception exception, String reason, boolean timedOut, boolean closed, boolean switchingRoles, boolean deadStreamDetected, boolean relayFailureDetected, boolean newOfferReceived) throws Exception
    {
        TimeoutTimer timer = getTimeoutTimer(peerId);
        if (null != timer)
        {
            // The timer is removed before stop is checked. The timeout callback's own dropLink
            // then finds no timer and goes straight to performDropLink.
            removeTimeoutTimer(peerId);

            if (!timedOut && !timer.stop())
            {
                return true; // pending timeout event will pick this up.
            }

            return performDropLink(peerId, exception, reason, timedOut, closed, switchingRoles, deadStreamDetected, relayFailureDetected, newOfferReceived);
        }
        return performDropLink(peerId, exception, reason, timedOut, closed, switchingRoles, deadStreamDetected, relayFailureDetected, newOfferReceived);
    }

    /**
     * Gets the link with the specified peer ID.
     */
    public Link getLink(String peerId)
    {
        Link link = null;

        // Holder stands in for an out parameter. A miss returns null, as does a peer ID that was
        // never linked or was already dropped.
        synchronized (_linksLock)
        {
            Holder<Link> holder = new Holder<Link>(link);
            boolean found = HashMapExtensions.tryGetValue(_links, peerId, holder);
            link = holder.getValue();
            if (!found)
            {
                link = null;
            }
        }

        return link;
    }

    /**
     * Gets the links.
     */
    public Link[] getLinks()
    {
        // Copies the values under the lock so callers iterate a snapshot. Links added or dropped
        // afterwards do not change the returned array.
        ArrayList<Link> links = new ArrayList<Link>();

        synchronized (_linksLock)
        {
            for (Link link : HashMapExtensions.getValues(_links))
            {
                links.add(link);
            }
        }

        return links.toArray(new Link[0]);
    }

    /**
     * Gets or sets the maximum number of links to maintain. Specifying 0 will allow an unlimited
     * number of links (the default value).
     */
    public int getMaxLinks()
    {
        return _maxLinks;
    }

    /**
     * Gets the IDs of all linked peers.
     */
    public String[] getPeerIds()
    {
        // Built from the getLinks snapshot, so each ID is read from the link's own peer ID.
        ArrayList<String> peerIds = new ArrayList<String>();
        Link[] links = getLinks();
        for (Link link : links)
        {
            peerIds.add(link.getPeerId());
        }
        return peerIds.toArray(new String[0]);
    }

    /**
     * Gets the state of a linked peer.
     */
    public Object getPeerState(String peerId)
    {
        Link link = getLink(peerId);
        if (null == link)
        {
            return null;
        }

        return link.getPeerState();
    }

    /**
     * Gets the IDs and states of all linked peers.
     */
    public HashMap<String, Object> getPeerStates()
    {
        // Keyed by each link's peer ID. A link with a null peer state still gets an entry, holding
        // null.
        HashMap<String, Object> dictionary = new HashMap<String, Object>();
        Link[] links = getLinks();
        for (Link link : links)
        {
            HashMapExtensions.getItem(dictionary).put(link.getPeerId(), link.getPeerState());
        }
        return dictionary;
    }

    /**
     * Randomize the order of server addresses when preparing a new link.
     */
    public boolean getRandomizeServers()
    {
        return _randomizeServers;
    }

    private SignalProvider __signalProvider;
    /**
     * Gets or sets the object responsible for providing a transport for the SDP messages required to set up a P2P link.
     */
    public SignalProvider getSignalProvider()
    {
        return __signalProvider;
    }

    /**
     * If the link takes longer than <c>Timeout</c> ms to be established, <c>OnLinkDown</c> will fire with a timeout exception.
     */
    public int getTimeout()
    {
        return _timeout;
    }

    /**
     * Returns null when no timer is registered for the peer, which dropLink and processOnLinkUp
     * treat as nothing to stop.
     */
    private TimeoutTimer getTimeoutTimer(String peerId)
    {
        TimeoutTimer timer = null;

        synchronized (_timeoutTimersLock)
        {
            Holder<TimeoutTimer> holder = new Holder<TimeoutTimer>(timer);
            boolean found = HashMapExtensions.tryGetValue(_timeoutTimers, peerId, holder);
            timer = holder.getValue();
            if (!found)
            {
                timer = null;
            }
        }

        return timer;
    }

    /**
     * Whether a link exists with the specified peer ID.
     */
    public boolean isLinked(String peerId)
    {
        return null != getLink(peerId);
    }

    private boolean isPrivate(String ipAddress)
    {
        for (String pre : _privatePrefixes)
        {
            if (ipAddress.startsWith(pre))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Links this conference with the specified devices.
     */
    public boolean link(String peerId, Object peerState, boolean unlinkExisting) throws Exception
    {
        // Holds the links lock across the existence check, the optional unlink and cacheLink, so
        // onLinkInitialize and performDropLink cannot change this peer's entry in between. With
        // unlinkExisting false an existing link wins and false is returned; otherwise the old link
        // is dropped first. True is returned once creation is requested, even when the max-links
        // cap leaves cacheLink nothing to create.
        synchronized (_linksLock)
        {
            if (_links.containsKey(peerId))
            {
                if (!unlinkExisting)
                {
                    return false;
                }

                unlink(peerId, "New link requested.");
            }

            final Conference conference = this;
            cacheLink(peerId, peerState, new DoubleAction<Link, Object>() {
                public void invoke(Link link, Object state) {
                    try {
                        conference.linkCacheLinkCallback(link, state);
                    } catch (Exception ex) {
                    }
                }
            }, null);

            return true;
        }
    }

    /**
     * Links this conference with the specified devices.
     */
    public boolean link(String peerId, Object peerState) throws Exception
    {
        return link(peerId, peerState, true);
    }

    /**
     * Links this conference with the specified devices.
     */
    public boolean link(String peerId) throws Exception
    {
        return link(peerId, null);
    }

    /**
     * Runs after the new link is initialized and registered. A null link means the cap blocked
     * creation, so no offer is made.
     */
    private void linkCacheLinkCallback(Link link, Object state) throws Exception
    {
        if (null != link)
        {
            createAndSendOffer(link);
        }
    }

    /**
     * Accept and create failures both become an ordinary drop with every flag false, so the link's
     * down event carries the exception and a fixed reason.
     */
    private void onAcceptFailure(AcceptFailureArgs e) throws Exception
    {
        dropLink(e.getLink().getPeerId(), e.getException(), "Accept failed.", false, false, false, false, false, false);
    }

    private void onCreateFailure(CreateFailureArgs e) throws Exception
    {
        dropLink(e.getLink().getPeerId(), e.getException(), "Create failed.", false, false, false, false, false, false);
    }

    /**
     * Errors raised while sending or reporting the created offer/answer are logged and not thrown,
     * which leaves the link and its timer in place.
     */
    private void onCreateSuccess(CreateSuccessArgs e) throws Exception
    {
        try
        {
            raiseLinkOfferAnswer(e.getLink(), e.getOfferAnswer());
        }
        catch (Exception ex)
        {
            Log.error("Could not raise created offer/answer.", ex);
        }
    }

    /**
     * Completes cacheLink's work once the link is initialized. It copies the parked values onto
     * the link, wires the conference handlers and registers the link in _links. It then replays
     * queued candidates and finally runs the stored callback, which makes an offer or accepts the
     * received offer. Registration comes before replay, so receiveCandidate finds the link and
     * delivers replayed candidates to it instead of queueing them again.
     */
    private void onLinkInitialize(Link e) throws Exception
    {
        String peerId = Global.tryCast(e.getDynamicValue(_peerIdKey), String.class);
        Object peerState = e.getDynamicValue(_peerStateKey);
        DoubleAction<Link, Object> callback = (DoubleAction<Link, Object>)e.getDynamicValue(_callbackKey);
        // Only the callback is cleared from the link once read; the peer ID, peer state and caller
        // state remain as dynamic values.
        e.unsetDynamicValue(_callbackKey);
        Object state = e.getDynamicValue(_stateKey);

        e.setPeerId(peerId);
        e.setPeerState(peerState);
        e.setConference(this);
        e.copyFrom(this);

        attachEvents(e);

        synchronized (_linksLock)
        {
            HashMapExtensions.getItem(_links).put(e.getPeerId(), e);
        }

        ArrayList<Candidate> pendingCandidates = null;
        synchronized (_earlyCandidatesLock)
        {
            Holder<ArrayList<Candidate>> pendingCandidatesHolder = new Holder<ArrayList<Candidate>>(pendingCandidates);
            boolean found = HashMapExtensions.tryGetValue(_earlyCandidates, e.getPeerId(), pendingCandidatesHolder);
            pendingCandidates = pendingCandidatesHolder.getValue();
            if (!found)
            {
                pendingCandidates = null;
            }
            // The queue entry is removed whether or not it existed, so each peer's early
            // candidates are replayed once.
            HashMapExtensions.remove(_earlyCandidates, e.getPeerId());
        }
        // Replay happens outside the early-candidates lock, because receiveCandidate takes that
        // same lock when a link is missing. The queue entry is taken out under the lock, and the
        // link is already in _links, so no other thread appends to the list being replayed.
        if (null != pendingCandidates)
        {
            for (Candidate candidate : pendingCandidates)
            {
                receiveCandidate(candidate, e.getPeerId());
            }
        }

        // Runs last, after registration and replay. It receives the state given to cacheLink,
        // which on the answer path is the received offer.
        callback.invoke(e, state);
    }

    /**
     * Returns true only if every candidate has the Private type and its address matches a private
     * prefix. An empty array returns true, but timerTimeoutCallback calls this only after ruling
     * out an empty list.
     */
    private boolean onlyPrivateCandidates(Candidate[] candidates)
    {
        for (Candidate c : candidates)
        {
            if (!Global.equals(c.getType(), CandidateType.Private))
            {
                return false;
            }

            String candidateFields = c.getSdpCandidateAttribute().substring(StringExtensions.indexOf(c.getSdpCandidateAttribute(), "candidate:") + StringExtensions.getLength("candidate:"));
            String ipAddress = StringExtensions.split(candidateFields, new char[] { ' ' })[4];
            if (!isPrivate(StringExtensions.toLower(ipAddress)))
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Checks only the candidate types, and an empty array returns true. timerTimeoutCallback
     * consults onlyPrivateCandidates only when this returns true.
     */
    private boolean onlyPrivateCandidateTypes(CandidateType[] candidateTypes)
    {
        for (CandidateType type : candidateTypes)
        {
            if (!Global.equals(type, CandidateType.Private))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns false when no link is registered for the peer, so a repeated drop does nothing. The
     * entry leaves _links before the down event, so any drop started from within that event finds
     * nothing and returns false. When closed is true the link itself reported going down, so
     * raising down and closing again are skipped; events are detached in either case.
     */
    private boolean performDropLink(String peerId, Exception exception, String reason, boolean timedOut, boolean closed, boolean switchingRoles, boolean deadStreamDetected, boolean relayFailureDetected, boolean newOfferReceived) throws Exception
    {
        Link link = getLink(peerId);
        if (null == link)
        {
            return false;
        }

        synchronized (_linksLock)
        {
            HashMapExtensions.remove(_links, peerId);
        }

        if (!closed)
        {
            link.raiseDown(exception, reason, timedOut, switchingRoles, deadStreamDetected, relayFailureDetected, newOfferReceived);
        }

        detachEvents(link);

        if (!closed)
        {
            link.close(new CloseArgs(reason));
        }

        return true;
    }

    private void processOnLinkCandidate(LinkCandidateArgs e) throws Exception
    {
        try
        {
            raiseLinkCandidate(e);
        }
        catch (Exception ex)
        {
            Log.error("Could not raise link candidate.", ex);
        }
    }

    /**
     * Reached when the link reports it went down. Subscribers hear first, then the conference
     * drops its entry with closed true, so the link is not told to go down or close a second time.
     * When the link asks for a retry, a new link to the same peer ID and state is requested, and
     * link() unlinks any entry still present.
     */
    private void processOnLinkDown(LinkDownArgs e) throws Exception
    {
        raiseLinkDown(e);
        dropLink(e.getLink().getPeerId(), e.getException(), e.getReason(), false, true, e.getIsSwitchingRoles(), e.getDeadStreamDetected(), e.getRelayFailureDetected(), e.getNewOfferReceived());

        if (e.getRetry())
        {
            link(e.getLink().getPeerId(), e.getLink().getPeerState());
        }
    }

    /**
     * Unlike most other process methods, this one does not catch exceptions from raising init; the
     * constructor's wrapper discards them instead.
     */
    private void processOnLinkInit(LinkInitArgs e) throws Exception
    {
        raiseLinkInit(e);
    }

    private void processOnLinkLocalAddresses(LinkLocalAddressesArgs e) throws Exception
    {
        try
        {
            raiseLinkLocalAddresses(e);
        }
        catch (Exception ex)
        {
            Log.error("Could not raise link local addresses.", ex);
        }
    }

    private void processOnLinkReceiveRTCP(LinkReceiveRTCPArgs e) throws Exception
    {
        try
        {
            raiseLinkReceiveRTCP(e);
        }
        catch (Exception ex)
        {
            Log.error("Could not raise link-received RTCP packets.", ex);
        }
    }

    private void processOnLinkReceiveRTP(LinkReceiveRTPArgs e) throws Exception
    {
        try
        {
            raiseLinkReceiveRTP(e);
        }
        catch (Exception ex)
        {
            Log.error("Could not raise link-received RTP packets.", ex);
        }
    }

    private void processOnLinkReceiveSCTP(LinkReceiveSCTPArgs e) throws Exception
    {
        try
        {
            raiseLinkReceiveSCTP(e);
        }
        catch (Exception ex)
        {
            Log.error("Could not raise link-received SCTP packets.", ex);
        }
    }

    private void processOnLinkRemoteCandidate(LinkCandidateArgs e) throws Exception
    {
        try
        {
            raiseLinkRemoteCandidate(e);
        }
        catch (Exception ex)
        {
            Log.error("Could not raise link remote candidate.", ex);
        }
    }

    private void processOnLinkRemoteOfferAnswer(LinkOfferAnswerArgs e) throws Exception
    {
        try
        {
            raiseLinkRemoteOfferAnswer(e);
        }
        catch (Exception ex)
        {
            Log.error("Could not raise link remote offer/answer.", ex);
        }
    }

    private void processOnLinkSendRTCP(LinkSendRTCPArgs e) throws Exception
    {
        try
        {
            raiseLinkSendRTCP(e);
        }
        catch (Exception ex)
        {
            Log.error("Could not raise link-sent RTCP packets.", ex);
        }
    }

    private void processOnLinkSendRTP(LinkSendRTPArgs e) throws Exception
    {
        try
        {
            raiseLinkSendRTP(e);
        }
        catch (Exception ex)
        {
            Log.error("Could not raise link-sent RTP packets.", ex);
        }
    }

    /**
     * The up event reaches subscribers only if the peer's timer is still registered and stop
     * succeeds. If stop fails, the timeout has already fired and the link is closed instead. With
     * no timer registered, nothing is raised.
     */
    private void processOnLinkUp(LinkUpArgs e) throws Exception
    {
        TimeoutTimer timer = getTimeoutTimer(e.getLink().getPeerId());
        if (null != timer)
        {
            removeTimeoutTimer(e.getLink().getPeerId());

            if (timer.stop())
            {
                raiseLinkUp(e);
            }
            else
            {
                e.getLink().close();
            }
        }
    }

    /**
     * Signal provider deliveries go through the same public receiveCandidate and
     * receiveOfferAnswer an application can call directly.
     */
    private void processReceivedCandidate(ReceiveCandidateArgs e) throws Exception
    {
        receiveCandidate(e.getCandidate(), e.getPeerId());
    }

    private void processReceivedOfferAnswer(ReceiveOfferAnswerArgs e) throws Exception
    {
        receiveOfferAnswer(e.getOfferAnswer(), e.getPeerId(), e.getPeerState());
    }

    /**
     * Sends the candidate to the peer through the signal provider, addressed by the link's peer ID
     * and peer state, and then fires OnLinkCandidate. A signalling failure is offered to
     * OnUnhandledException and rethrown asynchronously when unhandled. It does not stop the
     * subscriber event from firing.
     */
    private void raiseLinkCandidate(LinkCandidateArgs e) throws Exception
    {
        if (null != getSignalProvider())
        {
            try
            {
                SendCandidateArgs args = new SendCandidateArgs();
                args.setCandidate(e.getCandidate());
                args.setPeerId(e.getLink().getPeerId());
                args.setPeerState(e.getLink().getPeerState());
                getSignalProvider().sendCandidate(args);
            }
            catch (Exception ex)
            {
                if (!raiseUnhandledException(ex))
                {
                    AsyncException.asyncThrow(ex, "SignalProvider -> SendOfferAnswer");
                }
            }
        }

        // Stamps the args with this conference and its dynamic properties before subscribers see
        // them, as every raise method here does.
        e.setConference(this);
        e.setDynamicProperties(super.getDynamicProperties());

        SingleAction<LinkCandidateArgs> evt = _onLinkCandidate;
        if (null != evt)
        {
            try
            {
                evt.invoke(e);
            }
            catch (Exception ex)
            {
                if (!raiseUnhandledException(ex))
                {
                    AsyncException.asyncThrow(ex, "Conference -> OnLinkCandidate");
                }
            }
        }
    }

    private void raiseLinkDown(LinkDownArgs e) throws Exception
    {
        e.setConference(this);
        e.setDynamicProperties(super.getDynamicProperties());

        SingleAction<LinkDownArgs> evt = _onLinkDown;
        if (null != evt)
        {
            try
            {
                evt.invoke(e);
            }
            catch (Exception ex)
            {
                if (!raiseUnhandledException(ex))
                {
                    AsyncException.asyncThrow(ex, "Conference -> OnLinkDown");
                }
            }
        }
    }

    private void raiseLinkInit(LinkInitArgs e) throws Exception
    {
        e.setConference(this);
        e.setDynamicProperties(super.getDynamicProperties());

        SingleAction<LinkInitArgs> evt = _onLinkInit;
        if (null != evt)
        {
            try
            {
                evt.invoke(e);
            }
            catch (Exception ex)
            {
                if (!raiseUnhandledException(ex))
                {
                    AsyncException.asyncThrow(ex, "Conference -> OnLinkInit");
                }
            }
        }
    }

    private void raiseLinkLocalAddresses(LinkLocalAddressesArgs e) throws Exception
    {
        e.setConference(this);
        e.setDynamicProperties(super.getDynamicProperties());

        SingleAction<LinkLocalAddressesArgs> evt = _onLinkLocalAddresses;
        if (null != evt)
        {
            try
            {
                evt.invoke(e);
            }
            catch (Exception ex)
            {
                if (!raiseUnhandledException(ex))
                {
                    AsyncException.asyncThrow(ex, "Conference -> OnLinkLocalAddresses");
                }
            }
        }
    }

    /**
     * Called from create success with a bare link and offer/answer, so it builds its own
     * LinkOfferAnswerArgs. Signalling is attempted before subscribers are told.
     */
    private void raiseLinkOfferAnswer(Link link, OfferAnswer offerAnswer) throws Exception
    {
        if (null != getSignalProvider())
        {
            try
            {
                SendOfferAnswerArgs args = new SendOfferAnswerArgs();
                args.setOfferAnswer(offerAnswer);
                args.setPeerId(link.getPeerId());
                args.setPeerState(link.getPeerState());
                getSignalProvider().sendOfferAnswer(args);
            }
            catch (Exception ex)
            {
                if (!raiseUnhandledException(ex))
                {
                    AsyncException.asyncThrow(ex, "SignalProvider -> SendOfferAnswer");
                }
            }
        }

        SingleAction<LinkOfferAnswerArgs> evt = _onLinkOfferAnswer;
        if (null != evt)
        {
            try
            {
                LinkOfferAnswerArgs e = new LinkOfferAnswerArgs();
                e.setConference(this);
                e.setLink(link);
                e.setOfferAnswer(offerAnswer);
                e.setDynamicProperties(super.getDynamicProperties());

                evt.invoke(e);
            }
            catch (Exception ex)
            {
                if (!raiseUnhandledException(ex))
                {
                    AsyncException.asyncThrow(ex, "Conference -> OnLinkOfferAnswer");
                }
            }
        }
    }

    private void raiseLinkReceiveRTCP(LinkReceiveRTCPArgs e) throws Exception
    {
        e.setConference(this);
        e.setDynamicProperties(super.getDynamicProperties());

        SingleAction<LinkReceiveRTCPArgs> evt = _onLinkReceiveRTCP;
        if (null != evt)
        {
            try
            {
                evt.invoke(e);
            }
            catch (Exception ex)
            {
                if (!raiseUnhandledException(ex))
                {
                    AsyncException.asyncThrow(ex, "Conference -> OnLinkReceiveRTCP");
                }
            }
        }
    }

    private void raiseLinkReceiveRTP(LinkReceiveRTPArgs e) throws Exception
    {
        e.setConference(this);
        e.setDynamicProperties(super.getDynamicProperties());

        SingleAction<LinkReceiveRTPArgs> evt = _onLinkReceiveRTP;
        if (null != evt)
        {
            try
            {
                evt.invoke(e);
            }
            catch (Exception ex)
            {
                if (!raiseUnhandledException(ex))
                {
                    AsyncException.asyncThrow(ex, "Conference -> OnLinkReceiveRTP");
                }
            }
        }
    }

    private void raiseLinkReceiveSCTP(LinkReceiveSCTPArgs e) throws Exception
    {
        e.setConference(this);
        e.setDynamicProperties(super.getDynamicProperties());

        SingleAction<LinkReceiveSCTPArgs> evt = _onLinkReceiveSCTP;
        if (null != evt)
        {
            try
            {
                evt.invoke(e);
            }
            catch (Exception ex)
            {
                if (!raiseUnhandledException(ex))
                {
                    AsyncException.asyncThrow(ex, "Conference -> OnLinkReceiveSCTP");
                }
            }
        }
    }

    private void raiseLinkRemoteCandidate(LinkCandidateArgs e) throws Exception
    {
        e.setConference(this);
        e.setDynamicProperties(super.getDynamicProperties());

        SingleAction<LinkCandidateArgs> evt = _onLinkRemoteCandidate;
        if (null != evt)
        {
            try
            {
                evt.invoke(e);
            }
            catch (Exception ex)
            {
                if (!raiseUnhandledException(ex))
                {
                    AsyncException.asyncThrow(ex, "Conference -> OnLinkRemoteCandidate");
                }
            }
        }
    }

    private void raiseLinkRemoteOfferAnswer(LinkOfferAnswerArgs e) throws Exception
    {
        e.setConference(this);
        e.setDynamicProperties(super.getDynamicProperties());

        SingleAction<LinkOfferAnswerArgs> evt = _onLinkRemoteOfferAnswer;
        if (null != evt)
        {
            try
            {
                evt.invoke(e);
            }
            catch (Exception ex)
            {
                if (!raiseUnhandledException(ex))
                {
                    AsyncException.asyncThrow(ex, "Conference -> OnLinkRemoteOfferAnswer");
                }
            }
        }
    }

    private void raiseLinkSendRTCP(LinkSendRTCPArgs e) throws Exception
    {
        e.setConference(this);
        e.setDynamicProperties(super.getDynamicProperties());

        SingleAction<LinkSendRTCPArgs> evt = _onLinkSendRTCP;
        if (null != evt)
        {
            try
            {
                evt.invoke(e);
            }
            catch (Exception ex)
            {
                if (!raiseUnhandledException(ex))
                {
                    AsyncException.asyncThrow(ex, "Conference -> OnLinkSendRTCP");
                }
            }
        }
    }

    private void raiseLinkSendRTP(LinkSendRTPArgs e) throws Exception
    {
        e.setConference(this);
        e.setDynamicProperties(super.getDynamicProperties());

        SingleAction<LinkSendRTPArgs> evt = _onLinkSendRTP;
        if (null != evt)
        {
            try
            {
                evt.invoke(e);
            }
            catch (Exception ex)
            {
                if (!raiseUnhandledException(ex))
                {
                    AsyncException.asyncThrow(ex, "Conference -> OnLinkSendRTP");
                }
            }
        }
    }

    /**
     * Reached only from processOnLinkUp, after the peer's timer was stopped successfully.
     */
    private void raiseLinkUp(LinkUpArgs e) throws Exception
    {
        e.setConference(this);
        e.setDynamicProperties(super.getDynamicProperties());

        SingleAction<LinkUpArgs> evt = _onLinkUp;
        if (null != evt)
        {
            try
            {
                evt.invoke(e);
            }
            catch (Exception ex)
            {
                if (!raiseUnhandledException(ex))
                {
                    AsyncException.asyncThrow(ex, "Conference -> OnLinkUp");
                }
            }
        }
    }

    /**
     * Returns true only when a subscriber exists and sets Handled. If the subscriber itself
     * throws, that exception is rethrown asynchronously and the flag as set so far is still
     * returned. With no subscriber it returns false, and the caller falls back to AsyncException.
     */
    private boolean raiseUnhandledException(Exception exception) throws Exception
    {
        SingleAction<UnhandledExceptionArgs> evt = _onUnhandledException;
        if (null != evt)
        {
            UnhandledExceptionArgs e = new UnhandledExceptionArgs();
            e.setException(exception);
            try
            {
                evt.invoke(e);
            }
            catch (Exception ex)
            {
                AsyncException.asyncThrow(ex, "Conference -> OnUnhandledException");
            }
            return e.getHandled();
        }

        return false;
    }

    /**
     * Tells this conference that it has received a candidate from a linked peer.
     */
    public void receiveCandidate(Candidate candidate, String peerId) throws Exception
    {
        // Null peer IDs are rejected before any lock is taken, because a peer ID keys both the
        // links map and the early-candidate map.
        if (null == peerId)
        {
            throw new Exception("Peer ID cannot be null.");
        }

        // A candidate can arrive before the link for its peer has finished initializing. It is
        // then queued by peer ID in _earlyCandidates and replayed by onLinkInitialize. Repeated
        // candidates are appended as-is, with no de-duplication. The links lock is held from the
        // lookup to the append, so onLinkInitialize cannot add the link in between.
        Link link;
        synchronized (_linksLock)
        {
            link = getLink(peerId);
            if (null == link)
            {
                synchronized (_earlyCandidatesLock)
                {
                    ArrayList<Candidate> pendingCandidates = null;
                    Holder<ArrayList<Candidate>> holder = new Holder<ArrayList<Candidate>>(pendingCandidates);
                    boolean found = HashMapExtensions.tryGetValue(_earlyCandidates, peerId, holder);
                    pendingCandidates = holder.getValue();
                    if (!found)
                    {
                        pendingCandidates = new ArrayList<Candidate>();
                        HashMapExtensions.getItem(_earlyCandidates).put(peerId, pendingCandidates);
                    }

                    pendingCandidates.add(candidate);
                }
                Log.debug("Candidate cached for future link that does not yet exist.");
                return;
            }
        }

        // Delivered outside both locks once the link is known.
        link.addRemoteCandidate(candidate);
    }

    /**
     * Tells this conference that it has received an offer or answer from a linked peer.
     *
     * @return Whether the peer was accepted as a link (will be <c>false</c> if they were rejected or elected to switch roles instead).
     */
    public boolean receiveOfferAnswer(OfferAnswer offerAnswer, String peerId, Object peerState) throws Exception
    {
        if (null == peerId)
        {
            throw new Exception("Peer ID cannot be null.");
        }

        // The whole decision runs under the links lock, which link() also holds, so a local link
        // request and an incoming offer for the same peer are decided one after the other.
        synchronized (_linksLock)
        {
            Link link = getLink(peerId);
            boolean newOffer = false;

            // An offer meets an existing link in one of two ways. An opened link is replaced, and
            // its down event flags newOfferReceived. An unopened link means both sides offered at
            // once: if the local tie-breaker compares greater, the peer's offer is ignored and
            // false returned; otherwise the local link drops with switchingRoles and this side
            // answers. A null peer tie-breaker always leads to switching.
            if (offerAnswer.getIsOffer())
            {
                String reason;
                if (null != link)
                {
                    if (link.getIsOpened())
                    {
                        reason = "Peer is offering new link.";
                        dropLink(peerId, new Exception(reason), reason, false, false, false, false, false, true);
                    }
                    else if (null != offerAnswer.getTieBreaker() && link.getTieBreaker().compareTo(offerAnswer.getTieBreaker()) > 0)
                    {
                        Log.debug("Competing offer detected/ignored. Other side will switch to answering role.");
                        return false;
                    }
                    else
                    {
                        reason = "Competing offer detected. Switching to answering role.";
                        dropLink(peerId, new Exception(reason), reason, false, false, true, false, false, false);
                    }
                }

                newOffer = true;
            }

            // The received offer becomes cacheLink's state. Once the link is initialized,
            // receiveOfferAnswerCacheLinkCallback accepts it and then creates and sends the
            // answer.
            if (newOffer)
            {
                final Conference conference = this;
                cacheLink(peerId, peerState, new DoubleAction<Link, Object>() {
                    public void invoke(Link link, Object state) {
                        try {
                            conference.receiveOfferAnswerCacheLinkCallback(link, state);
                        } catch (Exception ex) {
                        }
                    }
                }, offerAnswer);
            }
            else
            {
                // An answer goes to the existing link with no success callback, since nothing more
                // needs sending. With no link, the answer is discarded and false returned.
                if (null == link)
                {
                    Log.warn("Answer received, but no link exists!");
                    return false;
                }
                accept(link, offerAnswer, null);
            }

            // True means the offer or answer was taken up, even if cacheLink then creates no link
            // because of the cap.
            return true;
        }
    }

    public void receiveOfferAnswer(OfferAnswer offerAnswer, String peerId) throws Exception
    {
        // Passes a null peer state, so a link created for an incoming offer carries no peer state.
        receiveOfferAnswer(offerAnswer, peerId, null);
    }

    /**
     * Accept has succeeded on the answering side. Only now is the answer created, which also
     * starts this link's timeout timer through createAndSend.
     */
    private void receiveOfferAnswerCacheLinkAcceptCallback(final AcceptSuccessArgs e) throws Exception
    {
        createAndSendAnswer(e.getLink());
    }

    /**
     * state is the OfferAnswer that receiveOfferAnswer passed to cacheLink. A null link means the
     * cap blocked creation and the offer is not accepted.
     */
    private void receiveOfferAnswerCacheLinkCallback(Link link, Object state) throws Exception
    {
        if (null != link)
        {
            final OfferAnswer offerAnswer = (OfferAnswer)state;

            final Conference conference = this;
            accept(link, offerAnswer, new SingleAction<AcceptSuccessArgs>() {
                public void invoke(AcceptSuccessArgs e) {
                    try {
                        conference.receiveOfferAnswerCacheLinkAcceptCallback(e);
                    } catch (Exception ex) {
                    }
                }
            });
        }
    }

    /**
     * Fires when a local candidate is gathered.
     */
    public void removeOnLinkCandidate(SingleAction<LinkCandidateArgs> value)
    {
        // Delegate.remove returns the chain without value, so pass the same instance that
        // addOnLinkCandidate returned.
        _onLinkCandidate = Delegate.<LinkCandidateArgs>remove(_onLinkCandidate, value);
    }

    /**
     * Fires when a P2P link closes.
     */
    public void removeOnLinkDown(SingleAction<LinkDownArgs> value)
    {
        _onLinkDown = Delegate.<LinkDownArgs>remove(_onLinkDown, value);
    }

    /**
     * Fires when a P2P link is initialized.
     */
    public void removeOnLinkInit(SingleAction<LinkInitArgs> value)
    {
        _onLinkInit = Delegate.<LinkInitArgs>remove(_onLinkInit, value);
    }

    /**
     * Fires when the local address list changes.
     */
    public void removeOnLinkLocalAddresses(SingleAction<LinkLocalAddressesArgs> value)
    {
        _onLinkLocalAddresses = Delegate.<LinkLocalAddressesArgs>remove(_onLinkLocalAddresses, value);
    }

    /**
     * Fires when a local offer/answer is created.
     */
    public void removeOnLinkOfferAnswer(SingleAction<LinkOfferAnswerArgs> value)
    {
        _onLinkOfferAnswer = Delegate.<LinkOfferAnswerArgs>remove(_onLinkOfferAnswer, value);
    }

    /**
     * Fires when RTCP packets are received.
     */
    public void removeOnLinkReceiveRTCP(SingleAction<LinkReceiveRTCPArgs> value)
    {
        _onLinkReceiveRTCP = Delegate.<LinkReceiveRTCPArgs>remove(_onLinkReceiveRTCP, value);
    }

    /**
     * Fires when RTP packets are received.
     */
    public void removeOnLinkReceiveRTP(SingleAction<LinkReceiveRTPArgs> value)
    {
        _onLinkReceiveRTP = Delegate.<LinkReceiveRTPArgs>remove(_onLinkReceiveRTP, value);
    }

    /**
     * Fires when SCTP packets are received.
     */
    public void removeOnLinkReceiveSCTP(SingleAction<LinkReceiveSCTPArgs> value)
    {
        _onLinkReceiveSCTP = Delegate.<LinkReceiveSCTPArgs>remove(_onLinkReceiveSCTP, value);
    }

    /**
     * Fires when a remote candidate is received.
     */
    public void removeOnLinkRemoteCandidate(SingleAction<LinkCandidateArgs> value)
    {
        _onLinkRemoteCandidate = Delegate.<LinkCandidateArgs>remove(_onLinkRemoteCandidate, value);
    }

    /**
     * Fires when a remote offer/answer is received.
     */
    public void removeOnLinkRemoteOfferAnswer(SingleAction<LinkOfferAnswerArgs> value)
    {
        _onLinkRemoteOfferAnswer = Delegate.<LinkOfferAnswerArgs>remove(_onLinkRemoteOfferAnswer, value);
    }

    /**
     * Fires when RTCP packets are sent.
     */
    public void removeOnLinkSendRTCP(SingleAction<LinkSendRTCPArgs> value)
    {
        _onLinkSendRTCP = Delegate.<LinkSendRTCPArgs>remove(_onLinkSendRTCP, value);
    }

    /**
     * Fires when RTP packets are sent.
     */
    public void removeOnLinkSendRTP(SingleAction<LinkSendRTPArgs> value)
    {
        _onLinkSendRTP = Delegate.<LinkSendRTPArgs>remove(_onLinkSendRTP, value);
    }

    /**
     * Fires when a P2P link opens.
     */
    public void removeOnLinkUp(SingleAction<LinkUpArgs> value)
    {
        _onLinkUp = Delegate.<LinkUpArgs>remove(_onLinkUp, value);
    }

    /**
     * Fires when an exception goes unhandled.
     */
    public void removeOnUnhandledException(SingleAction<UnhandledExceptionArgs> value)
    {
        _onUnhandledException = Delegate.<UnhandledExceptionArgs>remove(_onUnhandledException, value);
    }

    /**
     * Returns whether an entry was removed; dropLink and processOnLinkUp ignore the result.
     */
    private boolean removeTimeoutTimer(String peerId)
    {
        synchronized (_timeoutTimersLock)
        {
            return HashMapExtensions.remove(_timeoutTimers, peerId);
        }
    }

    /**
     * Sends RTCP to linked peer with the specified peer ID.
     */
    public int sendRTCP(Stream stream, RTCPPacket packet, String peerId) throws Exception
    {
        // The single packet is wrapped in an array. The result is -1 when the peer has no link,
        // otherwise the link's own return value.
        return sendRTCP(stream, new RTCPPacket[] { packet }, peerId);
    }

    /**
     * Sends RTCP to linked peers.
     */
    public IntegerMap sendRTCP(Stream stream, RTCPPacket packet) throws Exception
    {
        return sendRTCP(stream, new RTCPPacket[] { packet });
    }

    /**
     * Sends RTCP to linked peers.
     */
    public IntegerMap sendRTCP(Stream stream, RTCPPacket[] packets) throws Exception
    {
        // Sends to each link in the getLinks snapshot and records each link's return value under
        // its peer ID. Peers with no link get no entry.
        Link[] links = getLinks();
        IntegerMap result = new IntegerMap();
        for (Link link : links)
        {
            HashMapExtensions.getItem(result).put(link.getPeerId(), link.sendRTCP(stream, packets));
        }
        return result;
    }

    /**
     * Sends RTCP to the linked peer with the specified peer ID.
     */
    public int sendRTCP(Stream stream, RTCPPacket[] packets, String peerId) throws Exception
    {
        Link link = getLink(peerId);
        if (null != link)
        {
            return link.sendRTCP(stream, packets);
        }

        return -1;
    }

    /**
     * Sends RTP to linked peer with the specified peer ID.
     */
    public int sendRTP(Stream stream, StreamFormat format, RTPPacket packet, String peerId) throws Exception
    {
        // Returns -1 when the peer has no link, otherwise the value from Link.sendRTP.
        Link link = getLink(peerId);
        if (null != link)
        {
            return link.sendRTP(stream, format, packet);
        }

        return -1;
    }

    /**
     * Sends RTP to linked peers.
     */
    public IntegerMap sendRTP(Stream stream, StreamFormat format, RTPPacket packet) throws Exception
    {
        Link[] links = getLinks();
        IntegerMap result = new IntegerMap();
        for (Link link : links)
        {
            HashMapExtensions.getItem(result).put(link.getPeerId(), link.sendRTP(stream, format, packet));
        }
        return result;
    }

    /**
     * Sends SCTP to the linked peer with the specified peer ID.
     */
    public boolean sendSCTP(SendSCTPArgs sendArgs, String peerId) throws Exception
    {
        // Returns whether a link existed for the peer, not whether the send itself went through.
        Link link = getLink(peerId);
        if (null != link)
        {
            link.sendSCTP(sendArgs);
            return true;
        }

        return false;
    }

    /**
     * Sends SCTP to linked peers.
     */
    public void sendSCTP(SendSCTPArgs sendArgs) throws Exception
    {
        // The same args object is handed to every link in the snapshot, one after another.
        Link[] links = getLinks();
        for (Link link : links)
        {
            link.sendSCTP(sendArgs);
        }
    }

    /**
     * Gets or sets the maximum number of links to maintain. Specifying 0 will allow an unlimited
     * number of links (the default value).
     */
    public void setMaxLinks(int value)
    {
        // Zero or any negative value means no cap, since cacheLink tests getMaxLinks() <= 0.
        _maxLinks = value;
    }

    /**
     * Randomize the order of server addresses when preparing a new link.
     */
    public void setRandomizeServers(boolean value)
    {
        _randomizeServers = value;
    }

    /**
     * Gets or sets the object responsible for providing a transport for the SDP messages required to set up a P2P link.
     */
    public void setSignalProvider(SignalProvider value)
    {
        // Detaches from the previous provider before replacing it, so offers, answers and
        // candidates stop arriving from the old one. With a null value, created offers, answers
        // and local candidates are only reported to subscribers and not sent.
        detachSignalEvents();

        __signalProvider = value;

        attachSignalEvents();
    }

    /**
     * If the link takes longer than <c>Timeout</c> ms to be established, <c>OnLinkDown</c> will fire with a timeout exception.
     */
    public void setTimeout(int value)
    {
        // Read when createAndSend starts a link's timer, so a change applies to links that start
        // afterwards.
        _timeout = value;
    }

    /**
     * Runs when a link's timer expires, with state being the link given to addTimeoutTimer. Builds
     * a reason by appending a sentence for each detected cause, logs what was missing, then drops
     * the link with timedOut true. Example: a link that received no SDP message and had no servers
     * configured gets the base sentence followed by the unreached-peer sentence and the no-server
     * sentence.
     */
    private void timerTimeoutCallback(Object state) throws Exception
    {
        Link link = (Link)state;
        String reason = "Link timed out before a connection could be made.";

        // Whether any server address is configured decides which server explanation is added when
        // no server response arrived.
        boolean stunServersProvided = null != super.getServerAddresses() && super.getServerAddresses().length > 0;
        if (!link.getReachedPeer())
        {
            String reachedPeerReason = "No SDP messages were received from the signalling server (the peer could not be reached).";
            Log.warn(reachedPeerReason);
            reason = StringExtensions.format("{0} {1}", reason, reachedPeerReason);
        }

        if (!link.getReachedServer())
        {
            if (stunServersProvided)
            {
                String reachedServerReason = "No responses were received from the STUN/TURN server (the server could not be reached).";
                Log.warn(reachedServerReason);
                reason = StringExtensions.format("{0} {1}", reason, reachedServerReason);
            }
            else
            {
                String reachedServerReason = "A STUN/TURN server was not provided - make sure this device has a publicly-accessible IP address.";
                Log.warn(reachedServerReason);
                reason = StringExtensions.format("{0} {1}", reason, reachedServerReason);
            }
        }

        if (null == link.getLocalOfferAnswer())
        {
            Log.error("A local offer/answer was not created!");
        }

        if (null == link.getRemoteOfferAnswer())
        {
            Log.error("A remote offer/answer was not received!");
        }

        // An empty local candidate list is an error. If every local candidate type is Private, the
        // addresses are inspected: all in private ranges is an error, while any other address
        // gives a warning.
        if (ArrayExtensions.getLength(link.getAllLocalCandidates()) == 0)
        {
            Log.error("No local candidates were created!");
        }
        else if (onlyPrivateCandidateTypes(link.getAllLocalCandidateTypes()))
        {
            if (onlyPrivateCandidates(link.getAllLocalCandidates()))
            {
                Log.error("All local candidates were in the private IP range.");
            }
            else
            {
                Log.warn("All local candidates were private.");
            }
        }

        // Same check as above, applied to the candidates received from the peer.
        if (ArrayExtensions.getLength(link.getAllRemoteCandidates()) == 0)
        {
            Log.error("No remote candidates were received!");
        }
        else if (onlyPrivateCandidateTypes(link.getAllRemoteCandidateTypes()))
        {
            if (onlyPrivateCandidates(link.getAllRemoteCandidates()))
            {
                Log.error("All remote candidates were in the private IP range.");
            }
            else
            {
                Log.warn("All remote candidates were private.");
            }
        }

        // timedOut true keeps dropLink from waiting on the timer; it removes any registered timer
        // and goes straight to performDropLink.
        dropLink(link.getPeerId(), new Exception(reason), "Link timed out.", true, false, false, false, false, false);
    }

    /**
     * Unlinks this conference with the peer with the specified peer ID.
     */
    public boolean unlink(String peerId, String reason) throws Exception
    {
        // Example: a reason of "bye" keeps "bye" as the reason and gives the exception message
        // "Unlink invoked. (bye)". A null or empty reason makes both the reason and the message
        // "Unlink invoked.".
        String message = "Unlink invoked.";
        if (StringExtensions.isNullOrEmpty(reason))
        {
            reason = message;
        }
        else
        {
            message = StringExtensions.concat(message, " (", reason, ")");
        }

        return dropLink(peerId, new Exception(message), reason, false, false, false, false, false, false);
    }

    /**
     * Unlinks this conference with the peer with the specified peer ID.
     */
    public boolean unlink(String peerId) throws Exception
    {
        return unlink(peerId, null);
    }

    /**
     * Unlinks this conference with all linked peers.
     */
    public void unlinkAll(String reason) throws Exception
    {
        // Copies the peer IDs under the lock and unlinks outside it, so each unlink takes the lock
        // on its own and the map is not changed while it is being iterated.
        ArrayList<String> peerIds = new ArrayList<String>();

        synchronized (_linksLock)
        {
            for (String peerId : HashMapExtensions.getKeys(_links))
            {
                peerIds.add(peerId);
            }
        }
        for (String peerId : peerIds)
        {
            unlink(peerId, reason);
        }
    }

    /**
     * Unlinks this conference with all linked peers.
     */
    public void unlinkAll() throws Exception
    {
        unlinkAll(null);
    }
}
