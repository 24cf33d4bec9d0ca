/*
 * Carries STUN requests, STUN responses and raw data over a UdpSocket or a VirtualUdpSocket, using
 * the UdpSocket whenever one is set, and wraps outgoing packets in TURN send indications or
 * unwraps incoming data indications. Outgoing requests wait in _activeTransactions, keyed by the
 * Base64 transaction ID. One static background thread serves every started broker: it wakes on
 * sendRequest's pulse or at the earliest retransmit time, sends due requests with exponential
 * backoff and fails those past their attempt limit. Incoming packets pass from listen to
 * listenReceiveSuccess, which matches responses to pending transactions, hands unmatched binding
 * requests to a callback, and passes non-STUN payloads to the data callback. A transaction's
 * outcome is reported only by the path that removes it from the map: a response, a timeout or a
 * send failure.
 */
package fm.icelink;

import fm.Action4;
import fm.ArrayExtensions;
import fm.ArrayListExtensions;
import fm.BooleanHolder;
import fm.Convert;
import fm.DateExtensions;
import fm.Global;
import fm.HashMapExtensions;
import fm.Holder;
import fm.IntegerExtensions;
import fm.Log;
import fm.ManagedCondition;
import fm.ManagedThread;
import fm.MathAssistant;
import fm.SingleAction;
import fm.TimeSpan;
import fm.UdpReceiveArgs;
import fm.UdpReceiveCompleteArgs;
import fm.UdpReceiveFailureArgs;
import fm.UdpReceiveSuccessArgs;
import fm.UdpSendArgs;
import fm.UdpSendFailureArgs;
import fm.UdpSendSuccessArgs;
import fm.UdpSocket;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

class ICEUdpMessageBroker extends ICEMessageBroker
{
    /**
     * Scratch list of the transactions due to be sent in the current pass. It is filled under
     * _activeTransactionsLock and sent only after the lock is released, so socket work and
     * callbacks run outside it.
     */
    private ArrayList<ICESendRequestArgs> __pendingArgs;

    /**
     * Transactions removed in the current pass for exceeding their attempt limit. Their failure
     * callbacks run after the lock is released.
     */
    private ArrayList<ICESendRequestArgs> __timedOutArgs;

    /**
     * Outstanding requests keyed by the Base64 form of the STUN transaction ID, so a response is
     * matched by converting its own ID the same way. Guarded by _activeTransactionsLock and used
     * by sendRequest callers, the retransmit thread and the receive path.
     */
    private HashMap<String, ICESendRequestArgs> _activeTransactions = new HashMap<String, ICESendRequestArgs>();

    private Object _activeTransactionsLock = new Object();

    /**
     * Reference point for getCurrentTimestampInMilliSeconds. The static block overwrites this
     * initial value with a fixed base, so timestamps are measured from that base and not from when
     * the class was loaded.
     */
    private static Date _baseTime = new Date();

    /**
     * Invoked from sendRequestSuccess on every successful hand-off of a request packet, so it
     * fires again for each retransmission of the same transaction.
     */
    private SingleAction<ICESendRequestArgs> _onSendRequest;

    /**
     * Invoked in sendResponseSuccess before the response's own success and complete callbacks.
     */
    private SingleAction<ICESendResponseArgs> _onSendResponse;

    /**
     * Receives binding requests that match no outstanding transaction, with the sender, the
     * relayed flag and the discarded packet count.
     */
    private Action4<STUNMessage, TransportAddress, Boolean, Integer> _onSTUNRequest;

    /**
     * Receives binding responses that matched an outstanding transaction, before that
     * transaction's success or failure is raised.
     */
    private Action4<STUNMessage, TransportAddress, Boolean, Integer> _onSTUNResponse;

    /**
     * Receives every packet that postProcess did not turn into a STUN message; relayed packets
     * arrive already unwrapped from their data indication.
     */
    private Action4<byte[], TransportAddress, Boolean, Integer> _onData;

    private StreamProtocol _protocol;

    /**
     * Shared by every receive on this broker. listen builds it on first use with the three receive
     * callbacks attached.
     */
    private UdpReceiveArgs _listenArgs;

    /**
     * Only startListening sets this, and only to true, so the receive loop is started at most once
     * per broker.
     */
    private boolean _listening;

    private Object _listeningLock;

    /**
     * Wrappers built once in the constructor. They discard any exception from the private
     * handlers, so nothing propagates back into the socket's receive machinery.
     */
    private SingleAction<UdpReceiveCompleteArgs> _listenReceiveCompleteEvent;

    private SingleAction<UdpReceiveFailureArgs> _listenReceiveFailureEvent;

    private SingleAction<UdpReceiveSuccessArgs> _listenReceiveSuccessEvent;

    /**
     * The constructor ensures that at least one of the two sockets is non-null. When both are set,
     * every send and receive goes through this one.
     */
    private UdpSocket _socket;

    private VirtualUdpSocket _virtualSocket;

    /**
     * True from the first start until the last stop. threadLoop reads it outside __threadLock as
     * its loop condition, and sendRequest reads it without a lock.
     */
    private static volatile boolean __active;

    /**
     * Base retransmit interval in milliseconds, doubled per attempt in doStunRequestTransaction.
     */
    private static int _retransmissionTimeout = 100;

    /**
     * Brokers serviced by the retransmit thread. Guarded by __threadLock and copied on each pass,
     * so the thread iterates a snapshot while start and stop change the list.
     */
    private static ArrayList<ICEUdpMessageBroker> __brokers = new ArrayList<ICEUdpMessageBroker>();

    /**
     * Lock and condition that the retransmit thread halts on. sendRequest pulses it, and so does
     * the stop that removes the last broker.
     */
    private static ManagedCondition __threadLock = new ManagedCondition();

    /**
     * Set under __threadLock when a request is queued, and cleared when a pass takes its snapshot,
     * so a request queued during a pass is not waited past.
     */
    private static boolean __pulsed;

    /**
     * Runs the receive loop on the calling thread: first the startListening caller, later
     * whichever thread raises the receive-complete callback. Once the socket is seen closed, the
     * outstanding transactions are dropped without any callback, so the retransmit thread stops
     * retrying them.
     */
    private void doListen()
    {
        // keep receiving synchronously completed packets until a receive goes pending or the socket closes
        while ((getIsClosed() == false) && (listen()))
        {

        }
        if (getIsClosed())
        {
            synchronized (_activeTransactionsLock)
            {
                _activeTransactions.clear();
            }
        }
    }

    /**
     * One retransmit pass for this broker on the shared thread. Under the lock it splits
     * outstanding transactions into timed-out and due and reschedules the due ones; after
     * releasing the lock it reports the timeouts and sends the due requests. sleepUntilTime
     * carries the earliest next send time across brokers, with -1 meaning none yet, and the
     * updated value goes to the next broker or to threadLoop's wait.
     */
    private long doStunRequestTransaction(long now, long sleepUntilTime) throws Exception
    {
        __pendingArgs = new ArrayList<ICESendRequestArgs>();
        __timedOutArgs = new ArrayList<ICESendRequestArgs>();
        __pendingArgs.clear();
        __timedOutArgs.clear();
        synchronized (_activeTransactionsLock)
        {
            String key;
            // Keys are copied first so that timed-out entries can be removed from the map while
            // they are walked.
            ArrayList<String> keys = new ArrayList<String>();
            for (String activeKey : HashMapExtensions.getKeys(_activeTransactions))
            {
                key = activeKey;
                keys.add(key);
            }
            for (int i = 0; i < ArrayListExtensions.getCount(keys); i++)
            {
                key = ArrayListExtensions.getItem(keys).get(i);
                ICESendRequestArgs transaction = HashMapExtensions.getItem(_activeTransactions).get(key);
                // A maxAttempts of zero or less never times out. The check runs on every pass
                // regardless of the earliest send time. With maxAttempts 3 and a count starting at
                // 0, the request is sent as the count goes to 1, 2, 3 and 4, and is dropped on the
                // first pass after that.
                if ((transaction.getAttempt() > transaction.getMaxAttempts()) && (transaction.getMaxAttempts() > 0))
                {
                    HashMapExtensions.remove(_activeTransactions, key);
                    __timedOutArgs.add(transaction);
                }
                else
                {
                    // Due transactions get their count bumped and their next send time set before
                    // any send is tried, so the schedule advances even if that send fails.
                    if (transaction.getEarliestTimeToSend() <= now)
                    {
                        __pendingArgs.add(transaction);
                        int currentAttempt = transaction.getAttempt();
                        transaction.setAttempt(currentAttempt + 1);
                        // Backoff doubles with the new count, capped at 2 to the 16th. Attempt 1
                        // waits 100*2 = 200 ms, attempt 2 waits 400 ms, attempt 3 waits 800 ms,
                        // and from attempt 16 on the wait is 100*65536 = 6,553,600 ms, which still
                        // fits in an int.
                        int pow = MathAssistant.min(transaction.getAttempt(), 16);
                        int delta = ICEUdpMessageBroker._retransmissionTimeout * (int)MathAssistant.pow(2, pow);
                        transaction.setEarliestTimeToSend(now + delta);
                        // Keeps the minimum next send time over every transaction left in the map,
                        // whether it was just rescheduled or is still waiting.
                        if (sleepUntilTime == -1 || transaction.getEarliestTimeToSend() < sleepUntilTime)
                        {
                            sleepUntilTime = transaction.getEarliestTimeToSend();
                        }
                    }
                    else
                    {
                        if (sleepUntilTime == -1 || transaction.getEarliestTimeToSend() < sleepUntilTime)
                        {
                            sleepUntilTime = transaction.getEarliestTimeToSend();
                        }
                    }
                }
            }
        }
        // Timeouts are reported here, after the lock is released, so their callbacks don't run
        // while other threads are blocked on _activeTransactionsLock.
        for (ICESendRequestArgs args : __timedOutArgs)
        {
            raiseSendRequestFailureOnThread(args, new Exception("Request timed out."));
        }
        for (ICESendRequestArgs args : __pendingArgs)
        {
            Exception exception = null;
            Holder<Exception> exceptionHolder = new Holder<Exception>(exception);
            boolean sent = tryDispatchStunRequest(args, exceptionHolder);
            exception = exceptionHolder.getValue();
            // A failed dispatch is reported only if the transaction is still in the map. If a
            // response or a send-failure callback removed it first, that path has already reported
            // the outcome.
            if (sent == false)
            {
                String key = Convert.toBase64String(args.getRequest().getTransactionId());
                boolean removed = false;
                synchronized (_activeTransactionsLock)
                {
                    removed = HashMapExtensions.remove(_activeTransactions, key);
                }
                if (removed)
                {
                    raiseSendRequestFailureOnThread(args, exception);
                }
            }
        }
        return sleepUntilTime;
    }

    /**
     * Milliseconds since _baseTime, taken from the tick difference. The scheduler only compares
     * these values with each other and adds intervals to them.
     */
    private static long getCurrentTimestampInMilliSeconds()
    {
        TimeSpan timeSpan = new TimeSpan(DateExtensions.getTicks(DateExtensions.getUtcNow()) - DateExtensions.getTicks(ICEUdpMessageBroker._baseTime));
        return (long)timeSpan.getTotalMilliseconds();
    }

    /**
     * True when a socket that is set reports closed. A broker whose other socket is null is judged
     * by the one it has.
     */
    public boolean getIsClosed()
    {
        return ((getSocket() != null) && (getSocket().getIsClosed())) || ((getVirtualSocket() != null) && (getVirtualSocket().getIsClosed()));
    }

    Action4<byte[], TransportAddress, Boolean, Integer> getOnData()
    {
        return _onData;
    }

    SingleAction<ICESendRequestArgs> getOnSendRequest()
    {
        return _onSendRequest;
    }

    SingleAction<ICESendResponseArgs> getOnSendResponse()
    {
        return _onSendResponse;
    }

    Action4<STUNMessage, TransportAddress, Boolean, Integer> getOnSTUNRequest()
    {
        return _onSTUNRequest;
    }

    Action4<STUNMessage, TransportAddress, Boolean, Integer> getOnSTUNResponse()
    {
        return _onSTUNResponse;
    }

    StreamProtocol getProtocol()
    {
        return _protocol;
    }

    public UdpSocket getSocket()
    {
        return _socket;
    }

    public VirtualUdpSocket getVirtualSocket()
    {
        return _virtualSocket;
    }

    /**
     * Throws unless at least one socket is given; with both, the UdpSocket is used everywhere. The
     * receive wrappers are created here and forward to the private handlers, discarding any
     * exception those handlers throw.
     */
    public ICEUdpMessageBroker(UdpSocket socket, VirtualUdpSocket virtualSocket, StreamProtocol protocol) throws Exception
    {
        this.__pendingArgs = new ArrayList<ICESendRequestArgs>();
        this.__timedOutArgs = new ArrayList<ICESendRequestArgs>();
        this._listening = false;
        this._listeningLock = new Object();
        this._listenArgs = null;
        if ((socket == null) && (virtualSocket == null))
        {
            throw new Exception("socket cannot be null.");
        }
        setProtocol(protocol);
        setSocket(socket);
        setVirtualSocket(virtualSocket);
        final ICEUdpMessageBroker broker = this;
        this._listenReceiveSuccessEvent = new SingleAction<UdpReceiveSuccessArgs>()
        {
            public void invoke(UdpReceiveSuccessArgs e)
            {
                try
                {
                    broker.listenReceiveSuccess(e);
                }
                catch (Exception ignored)
                {
                }

            }

        };
        this._listenReceiveFailureEvent = new SingleAction<UdpReceiveFailureArgs>()
        {
            public void invoke(UdpReceiveFailureArgs e)
            {
                try
                {
                    broker.listenReceiveFailure(e);
                }
                catch (Exception ignored)
                {
                }

            }

        };
        this._listenReceiveCompleteEvent = new SingleAction<UdpReceiveCompleteArgs>()
        {
            public void invoke(UdpReceiveCompleteArgs e)
            {
                try
                {
                    broker.listenReceiveComplete(e);
                }
                catch (Exception ignored)
                {
                }

            }

        };
    }

    /**
     * Issues one receive and tells doListen whether to loop for another. For a UdpSocket, a true
     * return from receiveAsync means the result came back through the holders, so it is dispatched
     * here and true is returned; false leaves the result to the callbacks on _listenArgs. The
     * virtual socket always goes through the callbacks. Any exception closes the active socket,
     * and doListen then clears the outstanding transactions.
     */
    private boolean listen()
    {
        try
        {
            // Built once and reused, so every receive shares the same three callbacks.
            if (_listenArgs == null)
            {
                UdpReceiveArgs args = new UdpReceiveArgs(null);
                args.setOnSuccess(_listenReceiveSuccessEvent);
                args.setOnFailure(_listenReceiveFailureEvent);
                args.setOnComplete(_listenReceiveCompleteEvent);
                _listenArgs = args;
            }
            UdpReceiveSuccessArgs udpReceiveSuccessArgs = null;
            UdpReceiveFailureArgs failureArgs = null;
            UdpReceiveCompleteArgs udpReceiveCompleteArgs = null;
            if (getSocket() != null)
            {
                Holder<UdpReceiveSuccessArgs> successArgsHolder = new Holder<UdpReceiveSuccessArgs>(udpReceiveSuccessArgs);
                Holder<UdpReceiveFailureArgs> failureArgsHolder = new Holder<UdpReceiveFailureArgs>(failureArgs);
                Holder<UdpReceiveCompleteArgs> completeArgsHolder = new Holder<UdpReceiveCompleteArgs>(udpReceiveCompleteArgs);
                boolean pending = getSocket().receiveAsync(_listenArgs, successArgsHolder, failureArgsHolder, completeArgsHolder);
                udpReceiveSuccessArgs = successArgsHolder.getValue();
                failureArgs = failureArgsHolder.getValue();
                udpReceiveCompleteArgs = completeArgsHolder.getValue();
                if (pending == false)
                {
                    return false;
                }
                if (udpReceiveSuccessArgs != null)
                {
                    _listenReceiveSuccessEvent.invoke(udpReceiveSuccessArgs);
                    return true;
                }
                else
                {
                    // A synchronous result without success args goes to the failure handler, which
                    // does nothing, and returning true keeps the loop going.
                    _listenReceiveFailureEvent.invoke(failureArgs);
                    return true;
                }
            }
            getVirtualSocket().receiveAsync(_listenArgs);
            return false;
        }
        catch (Exception ex)
        {
            if (Log.getIsDebugEnabled())
            {
                Log.debug(fm.StringExtensions.format("Could not receive on socket. {0}", ex.getMessage()));
            }
            if (getSocket() != null)
            {
                getSocket().close();
            }
            else
            {
                getVirtualSocket().close();
            }
            return false;
        }

    }

    /**
     * The completion callback restarts the receive loop, so asynchronous receives chain one after
     * another.
     */
    private void listenReceiveComplete(UdpReceiveCompleteArgs e)
    {
        doListen();
    }

    /**
     * Receive failures need no handling here; a closed socket is caught by doListen's getIsClosed
     * check instead.
     */
    private void listenReceiveFailure(UdpReceiveFailureArgs e)
    {

    }

    /**
     * Routes one received datagram. Payloads that postProcess did not parse as STUN go to the data
     * callback. A STUN message whose transaction ID matches an outstanding request is removed from
     * the map under the lock and then reported, so a later duplicate of that response finds
     * nothing and is not reported twice.
     */
    private void listenReceiveSuccess(UdpReceiveSuccessArgs e)
    {
        boolean relayed = false;
        byte[] bytes = e.getBuffer();
        TransportAddress address = new TransportAddress(e.getRemoteIPAddress(), e.getRemotePort());
        Holder<byte[]> bytesHolder = new Holder<byte[]>(bytes);
        Holder<TransportAddress> addressHolder = new Holder<TransportAddress>(address);
        BooleanHolder relayedHolder = new BooleanHolder(relayed);
        STUNMessage message = postProcess(bytes, address, bytesHolder, addressHolder, relayedHolder);
        bytes = bytesHolder.getValue();
        address = addressHolder.getValue();
        relayed = relayedHolder.getValue();
        if (message == null)
        {
            getOnData().invoke(bytes, address, relayed, e.getDiscardedPacketCount());
        }
        else
        {
            // Uses the same Base64 key form that sendRequest stores under.
            String key = Convert.toBase64String(message.getTransactionId());
            ICESendRequestArgs args = null;
            synchronized (_activeTransactionsLock)
            {
                Holder<ICESendRequestArgs> argsHolder = new Holder<ICESendRequestArgs>(args);
                boolean found = HashMapExtensions.tryGetValue(_activeTransactions, key, argsHolder);
                args = argsHolder.getValue();
                if (found == false)
                {
                    args = null;
                }
                else
                {
                    HashMapExtensions.remove(_activeTransactions, key);
                }
            }
            if (args == null)
            {
                // Only binding requests are passed on. Any other unmatched STUN message, such as a
                // late duplicate response, is dropped.
                if (message instanceof STUNBindingRequest)
                {
                    getOnSTUNRequest().invoke((STUNBindingRequest)message, address, relayed, e.getDiscardedPacketCount());
                }
            }
            else
            {
                // The STUN response callback fires before validateResponse runs, so it can see a
                // binding response that is then reported as a failure.
                if (message instanceof STUNBindingResponse)
                {
                    getOnSTUNResponse().invoke((STUNBindingResponse)message, address, relayed, e.getDiscardedPacketCount());
                }
                // Success or validation failure, then complete, are raised on the receiving
                // thread.
                raiseSendRequestSuccess(args, message, address, relayed, e.getDiscardedPacketCount());
                raiseSendRequestComplete(args);
            }
        }
    }

    /**
     * Parses the datagram as STUN and returns, through the holders, the payload, sender and relay
     * flag the caller should use. A data indication is unwrapped: its data becomes the buffer, its
     * XOR peer address becomes the sender, relayed becomes true, and the inner bytes are parsed
     * again so that a relayed STUN message is returned as itself. A null return tells
     * listenReceiveSuccess to treat the bytes as data.
     */
    private STUNMessage postProcess(byte[] buffer, TransportAddress address, Holder<byte[]> newBuffer, Holder<TransportAddress> newAddress, BooleanHolder relayed)
    {
        STUNMessage message = null;
        try
        {
            message = STUNMessage.parseBytes(buffer);
            if (message instanceof STUNDataIndication)
            {
                STUNDataAttribute dataAttr = message.getData();
                STUNXorPeerAddressAttribute xorPeerAddressAttr = message.getXorPeerAddress();
                newBuffer.setValue(dataAttr.getData());
                newAddress.setValue(new TransportAddress(xorPeerAddressAttr.getIPAddress(), xorPeerAddressAttr.getPort()));
                relayed.setValue(true);
                return STUNMessage.parseBytes(newBuffer.getValue());
            }
        }
        catch (Exception ignored)
        {
        }

        // Reached for messages that aren't data indications and after a parse exception, so the
        // caller gets the original bytes and sender with relayed false.
        newBuffer.setValue(buffer);
        newAddress.setValue(address);
        relayed.setValue(false);
        return message;
    }

    /**
     * With a relay, the payload is wrapped in a new send indication whose XOR peer address names
     * the real destination and whose data attribute carries the bytes, and the packet is addressed
     * to the relay instead. The indication's own transaction ID goes into the peer address
     * attribute, which the XOR encoding needs. Without a relay both values pass through unchanged.
     */
    private void preProcess(byte[] buffer, TransportAddress address, TransportAddress relay, Holder<byte[]> newBuffer, Holder<TransportAddress> newAddress) throws Exception
    {
        if (relay != null)
        {
            STUNSendIndication indication = new STUNSendIndication();
            indication.setXorPeerAddress(new STUNXorPeerAddressAttribute(address.getIPAddress(), address.getPort(), indication.getTransactionId()));
            indication.setData(new STUNDataAttribute(buffer));
            newBuffer.setValue(indication.getBytes());
            newAddress.setValue(relay);
        }
        else
        {
            newBuffer.setValue(buffer);
            newAddress.setValue(address);
        }
    }

    /**
     * Lets the request's before-send callback veto this attempt. On a veto, tryDispatchStunRequest
     * skips the send but still returns true, so the transaction stays queued and the attempt it
     * was just charged still counts.
     */
    private boolean raiseSendRequestBeforeSend(ICESendRequestArgs sendRequestArgs)
    {
        if (sendRequestArgs.getOnBeforeSend() != null)
        {
            ICESendRequestBeforeSendArgs p = new ICESendRequestBeforeSendArgs();
            p.setMessageBroker(this);
            p.setRequest(sendRequestArgs.getRequest());
            p.setAddress(sendRequestArgs.getAddress());
            p.setAttempt(sendRequestArgs.getAttempt());
            p.setTurnRelay(sendRequestArgs.getTurnRelay());
            p.setDynamicProperties(sendRequestArgs.getDynamicProperties());
            p.setCancel(false);
            sendRequestArgs.getOnBeforeSend().invoke(p);
            return (p.getCancel() == false);
        }
        return true;
    }

    /**
     * Raised after every success or failure path of a request, carrying the attempt count reached
     * so far.
     */
    private void raiseSendRequestComplete(ICESendRequestArgs sendRequestArgs)
    {
        if (sendRequestArgs.getOnComplete() != null)
        {
            ICESendRequestCompleteArgs p = new ICESendRequestCompleteArgs();
            p.setMessageBroker(this);
            p.setRequest(sendRequestArgs.getRequest());
            p.setAddress(sendRequestArgs.getAddress());
            p.setAttempt(sendRequestArgs.getAttempt());
            p.setMaxAttempts(sendRequestArgs.getMaxAttempts());
            p.setTurnRelay(sendRequestArgs.getTurnRelay());
            p.setDynamicProperties(sendRequestArgs.getDynamicProperties());
            sendRequestArgs.getOnComplete().invoke(p);
        }
    }

    /**
     * Raises failure, then complete, from the retransmit thread. A callback that throws is logged,
     * so it can't end the thread, which serves every broker.
     */
    private void raiseSendRequestFailureOnThread(ICESendRequestArgs sendRequestArgs, Exception ex)
    {
        try
        {
            raiseSendRequestFailure(sendRequestArgs, ex);
            raiseSendRequestComplete(sendRequestArgs);
        }
        catch (Exception callbackException)
        {
            Log.error("Could not raise request failure.", callbackException);
        }
    }

    /**
     * Builds the failure args from the request and attaches the exception, with Stopped set to
     * false.
     */
    private void raiseSendRequestFailure(ICESendRequestArgs sendRequestArgs, Exception ex)
    {
        if (sendRequestArgs.getOnFailure() != null)
        {
            ICESendRequestFailureArgs p = new ICESendRequestFailureArgs();
            p.setMessageBroker(this);
            p.setRequest(sendRequestArgs.getRequest());
            p.setAddress(sendRequestArgs.getAddress());
            p.setAttempt(sendRequestArgs.getAttempt());
            p.setMaxAttempts(sendRequestArgs.getMaxAttempts());
            p.setTurnRelay(sendRequestArgs.getTurnRelay());
            p.setDynamicProperties(sendRequestArgs.getDynamicProperties());
            p.setException(ex);
            p.setStopped(false);
            sendRequestArgs.getOnFailure().invoke(p);
        }
    }

    /**
     * Validation errors, such as an error response or a transaction ID mismatch, go to the
     * request's failure callback instead of success. Complete is raised afterward by the caller
     * either way.
     */
    private void raiseSendRequestSuccess(ICESendRequestArgs sendRequestArgs, STUNMessage response, TransportAddress remoteAddress, boolean relayed, int discardedPacketCount)
    {
        Exception ex = validateResponse(sendRequestArgs, response, remoteAddress);
        if (ex == null)
        {
            if (sendRequestArgs.getOnSuccess() != null)
            {
                ICESendRequestSuccessArgs p = new ICESendRequestSuccessArgs();
                p.setMessageBroker(this);
                p.setRequest(sendRequestArgs.getRequest());
                p.setAddress(sendRequestArgs.getAddress());
                p.setAttempt(sendRequestArgs.getAttempt());
                p.setMaxAttempts(sendRequestArgs.getMaxAttempts());
                p.setTurnRelay(sendRequestArgs.getTurnRelay());
                p.setDynamicProperties(sendRequestArgs.getDynamicProperties());
                p.setResponse(response);
                p.setRemoteAddress(remoteAddress);
                p.setRelayed(relayed);
                p.setDiscardedPacketCount(discardedPacketCount);
                sendRequestArgs.getOnSuccess().invoke(p);
            }
        }
        else
        {
            raiseSendRequestFailure(sendRequestArgs, ex);
        }
    }

    private void raiseSendResponseComplete(ICESendResponseArgs sendResponseArgs)
    {
        if (sendResponseArgs.getOnComplete() != null)
        {
            ICESendResponseCompleteArgs p = new ICESendResponseCompleteArgs();
            p.setResponse(sendResponseArgs.getResponse());
            p.setAddress(sendResponseArgs.getAddress());
            p.setTurnRelay(sendResponseArgs.getTurnRelay());
            p.setDynamicProperties(sendResponseArgs.getDynamicProperties());
            sendResponseArgs.getOnComplete().invoke(p);
        }
    }

    /**
     * Response args carry no attempt counts, because sendResponse sends once and never
     * retransmits.
     */
    private void raiseSendResponseFailure(ICESendResponseArgs sendResponseArgs, Exception ex)
    {
        if (sendResponseArgs.getOnFailure() != null)
        {
            ICESendResponseFailureArgs p = new ICESendResponseFailureArgs();
            p.setResponse(sendResponseArgs.getResponse());
            p.setAddress(sendResponseArgs.getAddress());
            p.setTurnRelay(sendResponseArgs.getTurnRelay());
            p.setDynamicProperties(sendResponseArgs.getDynamicProperties());
            p.setException(ex);
            sendResponseArgs.getOnFailure().invoke(p);
        }
    }

    private void raiseSendResponseSuccess(ICESendResponseArgs sendResponseArgs)
    {
        if (sendResponseArgs.getOnSuccess() != null)
        {
            ICESendResponseSuccessArgs p = new ICESendResponseSuccessArgs();
            p.setResponse(sendResponseArgs.getResponse());
            p.setAddress(sendResponseArgs.getAddress());
            p.setTurnRelay(sendResponseArgs.getTurnRelay());
            p.setDynamicProperties(sendResponseArgs.getDynamicProperties());
            sendResponseArgs.getOnSuccess().invoke(p);
        }
    }

    /**
     * Sends raw bytes synchronously, wrapped for the relay when one is given, and returns the
     * socket's send count. A null buffer or address throws before the closed check. -1 means the
     * broker was already closed or the send threw; in the second case the active socket is also
     * closed.
     */
    public int sendData(byte[] buffer, TransportAddress address, TransportAddress relay) throws Exception
    {
        if (buffer == null)
        {
            throw new Exception("buffer cannot be null.");
        }
        if (address == null)
        {
            throw new Exception("address cannot be null.");
        }
        if (getIsClosed())
        {
            return -1;
        }
        try
        {
            Holder<byte[]> bufferHolder = new Holder<byte[]>(buffer);
            Holder<TransportAddress> addressHolder = new Holder<TransportAddress>(address);
            preProcess(buffer, address, relay, bufferHolder, addressHolder);
            buffer = bufferHolder.getValue();
            address = addressHolder.getValue();
            int count = 0;
            if (getSocket() != null)
            {
                count = getSocket().send(buffer, address.getIPAddress(), address.getPort());
            }
            else
            {
                count = getVirtualSocket().send(buffer, address.getIPAddress(), address.getPort());
            }
            return count;
        }
        catch (Exception ex)
        {
            if (Log.getIsDebugEnabled())
            {
                Log.debug("Could not send on socket.", ex);
            }
            if (getSocket() != null)
            {
                getSocket().close();
            }
            else
            {
                getVirtualSocket().close();
            }
            return -1;
        }

    }

    /**
     * Queues the request for the retransmit thread instead of sending it here, so the first
     * transmission happens when that thread wakes. It fails at once, raising complete as well,
     * when no broker is running or when the destination's address family differs from the
     * UdpSocket's. The family check is skipped when only a virtual socket is set.
     */
    public void sendRequest(ICESendRequestArgs sendRequestArgs) throws Exception
    {
        if (sendRequestArgs == null)
        {
            throw new Exception("sendRequestArgs cannot be null.");
        }
        if (ICEUdpMessageBroker.__active == false)
        {
            raiseSendRequestFailure(sendRequestArgs, new Exception("Message broker has stopped."));
            raiseSendRequestComplete(sendRequestArgs);
        }
        else if ((getSocket() != null) && (Global.equals(getSocket().getIPv6(), Global.equals(LocalNetwork.getAddressType(sendRequestArgs.getAddress().getIPAddress()), AddressType.IPv6)) == false))
        {
            // Reached when the families differ. For example, an IPv4 socket (getIPv6 false) and an
            // IPv6 destination (true) compare unequal, and the second message is used.
            if (getSocket().getIPv6())
            {
                raiseSendRequestFailure(sendRequestArgs, new Exception("Cannot send to IPv4 address from IPv6 socket."));
            }
            else
            {
                raiseSendRequestFailure(sendRequestArgs, new Exception("Cannot send to IPv6 address from IPv4 socket."));
            }
            raiseSendRequestComplete(sendRequestArgs);
        }
        else
        {
            String key = Convert.toBase64String(sendRequestArgs.getRequest().getTransactionId());
            // The earliest send time is now, so the next pass treats the request as due.
            sendRequestArgs.setEarliestTimeToSend(ICEUdpMessageBroker.getCurrentTimestampInMilliSeconds());
            synchronized (_activeTransactionsLock)
            {
                // A repeated transaction ID replaces the earlier entry, and the earlier request is
                // then never matched or timed out.
                HashMapExtensions.getItem(_activeTransactions).put(key, sendRequestArgs);
            }
            synchronized (ICEUdpMessageBroker.__threadLock)
            {
                ICEUdpMessageBroker.__pulsed = true;
                ICEUdpMessageBroker.__threadLock.pulse();
            }

        }
    }

    /**
     * Handles an asynchronous send failure for a request. The transaction is taken out of the map
     * and reported with the error wrapped, but only if nothing else removed it first. A closed
     * socket replaces the socket's exception with a plain one.
     */
    private void sendRequestFailure(UdpSendFailureArgs e)
    {
        ICESendRequestArgs sendRequestArgs = (ICESendRequestArgs)e.getState();
        Exception ex = e.getException();
        if (getIsClosed())
        {
            ex = new Exception("Socket closed.");
        }
        String key = Convert.toBase64String(sendRequestArgs.getRequest().getTransactionId());
        boolean removed = false;
        synchronized (_activeTransactionsLock)
        {
            removed = HashMapExtensions.remove(_activeTransactions, key);
        }
        if (removed)
        {
            raiseSendRequestFailure(sendRequestArgs, new Exception(fm.StringExtensions.format("Could not send request. {0}", ex.getMessage()), ex));
            raiseSendRequestComplete(sendRequestArgs);
        }
    }

    /**
     * A successful send leaves the transaction in the map, where it stays until a matching
     * response, a timeout or a failure removes it.
     */
    private void sendRequestSuccess(UdpSendSuccessArgs e)
    {
        ICESendRequestArgs sendRequestArgs = (ICESendRequestArgs)e.getState();
        getOnSendRequest().invoke(sendRequestArgs);
    }

    /**
     * Sends a STUN response once, with no retransmission and no transaction tracking; outcomes
     * arrive through the asynchronous callbacks. A null argument throws. A closed broker, or any
     * exception while encoding or starting the send, is reported right away as failure followed by
     * complete.
     */
    public void sendResponse(ICESendResponseArgs sendResponseArgs) throws Exception
    {
        if (sendResponseArgs == null)
        {
            throw new Exception("sendResponseArgs cannot be null.");
        }
        try
        {
            if (getIsClosed())
            {
                Exception ex = new Exception("Socket closed.");
                raiseSendResponseFailure(sendResponseArgs, new Exception(fm.StringExtensions.format("Could not send response. {0}", ex.getMessage()), ex));
                raiseSendResponseComplete(sendResponseArgs);
            }
            else
            {
                byte[] buffer = sendResponseArgs.getResponse().getBytes();
                TransportAddress address = sendResponseArgs.getAddress();
                Holder<byte[]> bufferHolder = new Holder<byte[]>(buffer);
                Holder<TransportAddress> addressHolder = new Holder<TransportAddress>(address);
                preProcess(buffer, address, sendResponseArgs.getTurnRelay(), bufferHolder, addressHolder);
                buffer = bufferHolder.getValue();
                address = addressHolder.getValue();
                // The two branches differ only in which socket is handed the send.
                if (getSocket() != null)
                {
                    UdpSendArgs args = new UdpSendArgs(buffer, address.getIPAddress(), address.getPort(), sendResponseArgs);
                    final ICEUdpMessageBroker broker = this;
                    args.setOnSuccess(new SingleAction<UdpSendSuccessArgs>()
                    {
                        public void invoke(UdpSendSuccessArgs e)
                        {
                            try
                            {
                                broker.sendResponseSuccess(e);
                            }
                            catch (Exception ignored)
                            {
                            }

                        }

                    });
                    args.setOnFailure(new SingleAction<UdpSendFailureArgs>()
                    {
                        public void invoke(UdpSendFailureArgs e)
                        {
                            try
                            {
                                broker.sendResponseFailure(e);
                            }
                            catch (Exception ignored)
                            {
                            }

                        }

                    });
                    getSocket().sendAsync(args);
                }
                else
                {
                    UdpSendArgs args = new UdpSendArgs(buffer, address.getIPAddress(), address.getPort(), sendResponseArgs);
                    final ICEUdpMessageBroker broker = this;
                    args.setOnSuccess(new SingleAction<UdpSendSuccessArgs>()
                    {
                        public void invoke(UdpSendSuccessArgs e)
                        {
                            try
                            {
                                broker.sendResponseSuccess(e);
                            }
                            catch (Exception ignored)
                            {
                            }

                        }

                    });
                    args.setOnFailure(new SingleAction<UdpSendFailureArgs>()
                    {
                        public void invoke(UdpSendFailureArgs e)
                        {
                            try
                            {
                                broker.sendResponseFailure(e);
                            }
                            catch (Exception ignored)
                            {
                            }

                        }

                    });
                    getVirtualSocket().sendAsync(args);
                }
            }
        }
        catch (Exception ex)
        {
            raiseSendResponseFailure(sendResponseArgs, new Exception(fm.StringExtensions.format("Could not send response. {0}", ex.getMessage()), ex));
            raiseSendResponseComplete(sendResponseArgs);
        }

    }

    /**
     * A closed socket replaces the socket's exception. Failure and then complete are raised
     * without any map check, because responses are never stored as transactions.
     */
    private void sendResponseFailure(UdpSendFailureArgs e)
    {
        ICESendResponseArgs sendResponseArgs = (ICESendResponseArgs)e.getState();
        Exception ex = e.getException();
        if (getIsClosed())
        {
            ex = new Exception("Socket closed.");
        }
        raiseSendResponseFailure(sendResponseArgs, new Exception(fm.StringExtensions.format("Could not end sending response. {0}", ex.getMessage()), ex));
        raiseSendResponseComplete(sendResponseArgs);
    }

    /**
     * Order: the broker-level callback, then the response's success, then complete.
     */
    private void sendResponseSuccess(UdpSendSuccessArgs e)
    {
        ICESendResponseArgs sendResponseArgs = (ICESendResponseArgs)e.getState();
        getOnSendResponse().invoke(sendResponseArgs);
        raiseSendResponseSuccess(sendResponseArgs);
        raiseSendResponseComplete(sendResponseArgs);
    }

    /**
     * The five callbacks set here are invoked without null checks, so the owner must set them
     * before startListening, sendRequest or sendResponse are used.
     */
    void setOnData(Action4<byte[], TransportAddress, Boolean, Integer> value)
    {
        _onData = value;
    }

    void setOnSendRequest(SingleAction<ICESendRequestArgs> value)
    {
        _onSendRequest = value;
    }

    void setOnSendResponse(SingleAction<ICESendResponseArgs> value)
    {
        _onSendResponse = value;
    }

    void setOnSTUNRequest(Action4<STUNMessage, TransportAddress, Boolean, Integer> value)
    {
        _onSTUNRequest = value;
    }

    void setOnSTUNResponse(Action4<STUNMessage, TransportAddress, Boolean, Integer> value)
    {
        _onSTUNResponse = value;
    }

    private void setProtocol(StreamProtocol value)
    {
        _protocol = value;
    }

    private void setSocket(UdpSocket value)
    {
        _socket = value;
    }

    private void setVirtualSocket(VirtualUdpSocket value)
    {
        _virtualSocket = value;
    }

    /**
     * Registers this broker with the shared retransmit thread and returns false if it is already
     * registered. Registering the first broker sets __active and starts the background thread,
     * whose exceptions are discarded; later brokers only join the list.
     */
    public boolean start() throws Exception
    {
        synchronized (ICEUdpMessageBroker.__threadLock)
        {
            if (ICEUdpMessageBroker.__brokers.contains(this))
            {
                return false;
            }
            ICEUdpMessageBroker.__brokers.add(this);
            if (ArrayListExtensions.getCount(ICEUdpMessageBroker.__brokers) == 1)
            {
                ICEUdpMessageBroker.__active = true;
                ManagedThread thread = new ManagedThread(new SingleAction<ManagedThread>()
                {
                    public void invoke(ManagedThread thread)
                    {
                        try
                        {
                            ICEUdpMessageBroker.threadLoop(thread);
                        }
                        catch (Exception ignored)
                        {
                        }

                    }

                });
                thread.setIsBackground(true);
                thread.start();
            }
            return true;
        }
    }

    /**
     * Starts receiving once. The flag is set under the lock, but doListen runs outside it, on the
     * caller's thread, for as long as receives complete synchronously.
     */
    public void startListening()
    {
        synchronized (_listeningLock)
        {
            if (_listening)
            {
                return;
            }
            _listening = true;
        }
        doListen();
    }

    /**
     * Unregisters the broker and returns false if it wasn't registered. Removing the last broker
     * clears __active and pulses, so a waiting thread wakes, sees the flag and exits. Transactions
     * still in this broker's map are no longer retried or timed out.
     */
    public boolean stop()
    {
        synchronized (ICEUdpMessageBroker.__threadLock)
        {
            if (ICEUdpMessageBroker.__brokers.contains(this) == false)
            {
                return false;
            }
            ICEUdpMessageBroker.__brokers.remove(this);
            if (ArrayListExtensions.getCount(ICEUdpMessageBroker.__brokers) == 0)
            {
                ICEUdpMessageBroker.__active = false;
                ICEUdpMessageBroker.__threadLock.pulse();
            }
            return true;
        }
    }

    /**
     * Body of the shared retransmit thread. Each pass snapshots the broker list, runs every
     * broker's pass against one shared now, then waits: indefinitely when nothing is outstanding,
     * otherwise until the earliest next send time. For example, if the earliest next send is 200
     * ms after now, the thread halts for 200 ms unless a pulse arrives first.
     */
    private static void threadLoop(ManagedThread thread) throws Exception
    {
        while (ICEUdpMessageBroker.__active)
        {
            thread.loopBegin();
            ICEUdpMessageBroker[] brokers = null;
            synchronized (ICEUdpMessageBroker.__threadLock)
            {
                brokers = ICEUdpMessageBroker.__brokers.toArray(new ICEUdpMessageBroker[0]);
                ICEUdpMessageBroker.__pulsed = false;
            }
            // One now is used for every broker in the pass, so all of them schedule against the
            // same instant.
            long now = ICEUdpMessageBroker.getCurrentTimestampInMilliSeconds();
            long sleepUntilTime = -1;
            for (ICEUdpMessageBroker broker : brokers)
            {
                sleepUntilTime = broker.doStunRequestTransaction(now, sleepUntilTime);
            }
            if (sleepUntilTime < 0)
            {
                synchronized (ICEUdpMessageBroker.__threadLock)
                {
                    // __active and __pulsed are re-checked under the lock so a stop() or a
                    // sendRequest() that ran after the loop check isn't missed, which would leave
                    // the thread waiting forever.
                    if (ICEUdpMessageBroker.__active && !ICEUdpMessageBroker.__pulsed)
                    {
                        ICEUdpMessageBroker.__threadLock.halt();
                    }
                }
            }
            else
            {
                long delta = sleepUntilTime - now;
                if (delta < 0)
                {
                    delta = 0;
                }
                synchronized (ICEUdpMessageBroker.__threadLock)
                {
                    // A pulse that came after the snapshot skips the wait, so the newly queued
                    // request is taken up on the next pass immediately.
                    if (!ICEUdpMessageBroker.__pulsed)
                    {
                        ICEUdpMessageBroker.__threadLock.halt((int)delta);
                    }
                }
            }
            thread.loopEnd();
        }
    }

    /**
     * Starts one asynchronous send of a request, wrapped for its TURN relay if one is set, and
     * returns through the holder why the send could not be made. It returns false with an
     * exception when the broker is closed or when encoding or sending throws. True means the send
     * was started or the before-send callback vetoed it. The send's outcome arrives later through
     * sendRequestSuccess or sendRequestFailure.
     */
    private boolean tryDispatchStunRequest(ICESendRequestArgs sendRequestArgs, Holder<Exception> exception) throws Exception
    {
        try
        {
            if (raiseSendRequestBeforeSend(sendRequestArgs))
            {
                if (getIsClosed())
                {
                    exception.setValue(new Exception("Socket closed."));
                    return false;
                }
                byte[] buffer = sendRequestArgs.getRequest().getBytes();
                TransportAddress address = sendRequestArgs.getAddress();
                Holder<byte[]> bufferHolder = new Holder<byte[]>(buffer);
                Holder<TransportAddress> addressHolder = new Holder<TransportAddress>(address);
                preProcess(buffer, address, sendRequestArgs.getTurnRelay(), bufferHolder, addressHolder);
                buffer = bufferHolder.getValue();
                address = addressHolder.getValue();
                if (getSocket() != null)
                {
                    // The request args travel as the send's state, so the callbacks can find the
                    // transaction again.
                    UdpSendArgs args = new UdpSendArgs(buffer, address.getIPAddress(), address.getPort(), sendRequestArgs);
                    final ICEUdpMessageBroker broker = this;
                    args.setOnSuccess(new SingleAction<UdpSendSuccessArgs>()
                    {
                        public void invoke(UdpSendSuccessArgs e)
                        {
                            try
                            {
                                broker.sendRequestSuccess(e);
                            }
                            catch (Exception ignored)
                            {
                            }

                        }

                    });
                    args.setOnFailure(new SingleAction<UdpSendFailureArgs>()
                    {
                        public void invoke(UdpSendFailureArgs e)
                        {
                            try
                            {
                                broker.sendRequestFailure(e);
                            }
                            catch (Exception ignored)
                            {
                            }

                        }

                    });
                    getSocket().sendAsync(args);
                }
                else
                {
                    UdpSendArgs args = new UdpSendArgs(buffer, address.getIPAddress(), address.getPort(), sendRequestArgs);
                    final ICEUdpMessageBroker broker = this;
                    args.setOnSuccess(new SingleAction<UdpSendSuccessArgs>()
                    {
                        public void invoke(UdpSendSuccessArgs e)
                        {
                            try
                            {
                                broker.sendRequestSuccess(e);
                            }
                            catch (Exception ignored)
                            {
                            }

                        }

                    });
                    args.setOnFailure(new SingleAction<UdpSendFailureArgs>()
                    {
                        public void invoke(UdpSendFailureArgs e)
                        {
                            try
                            {
                                broker.sendRequestFailure(e);
                            }
                            catch (Exception ignored)
                            {
                            }

                        }

                    });
                    getVirtualSocket().sendAsync(args);
                }
            }
            exception.setValue(null);
            return true;
        }
        catch (Exception ex)
        {
            exception.setValue(ex);
            return false;
        }

    }

    /**
     * Returns null for a valid response, otherwise the exception to report. A binding request
     * needs a binding response, and the transaction ID must match byte for byte over the request
     * ID's length. An error response must carry an error code, which STUNException.createException
     * maps to a typed exception; when that returns null, an unknown-code exception with the raw
     * code is built instead.
     */
    private Exception validateResponse(ICESendRequestArgs sendRequestArgs, STUNMessage response, TransportAddress remoteAddress)
    {
        if ((sendRequestArgs.getRequest() instanceof STUNBindingRequest) && (response instanceof STUNBindingResponse == false))
        {
            return new STUNInvalidResponseTypeException("Response type is invalid.");
        }
        for (int i = 0; i < ArrayExtensions.getLength(sendRequestArgs.getRequest().getTransactionId()); i++)
        {
            if (sendRequestArgs.getRequest().getTransactionId()[i] != response.getTransactionId()[i])
            {
                return new STUNInvalidTransactionIdException("Response transaction ID does not match request transaction ID.");
            }
        }
        if (Global.equals(response.getMessageType(), STUNMessageType.ErrorResponse))
        {
            STUNErrorCodeAttribute errorCodeAttr = response.getErrorCode();
            if (errorCodeAttr == null)
            {
                return new STUNInvalidErrorCodeException("Error response received, but no error code was supplied.");
            }
            Exception ex = STUNException.createException(errorCodeAttr.getCode(), response);
            if (ex != null)
            {
                return ex;
            }
            return new STUNUnknownErrorCodeException(fm.StringExtensions.format("Server responded with an unknown error code ({0}).", IntegerExtensions.toString(errorCodeAttr.getCode())), errorCodeAttr.getCode());
        }
        return null;
    }

    /**
     * Runs after the field initializer, so _baseTime holds the fixed base instead of the load time
     * before any timestamp is taken.
     */
    static
    {
        ICEUdpMessageBroker._baseTime = DateExtensions.createDate(1970, 1, 1, 0, 0, 0);
    }
}
