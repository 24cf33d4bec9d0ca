package fm.icelink;

import fm.Delegate;
import fm.SingleAction;

/**
 * Carries offers, answers and candidates between peers for a Conference. An implementer sends
 * what the conference hands to sendOfferAnswer and sendCandidate to the named peer, and hands
 * in what arrives from peers through raiseReceivedOfferAnswer and raiseReceivedCandidate.
 */
public abstract class SignalProvider
{
	private SingleAction<ReceiveOfferAnswerArgs> _receivedOfferAnswer;
	private SingleAction<ReceiveCandidateArgs> _receivedCandidate;

	public SingleAction<ReceiveOfferAnswerArgs> addReceivedOfferAnswer(SingleAction<ReceiveOfferAnswerArgs> value)
	{
		// The same handler is returned, so a caller can keep the reference and hand it to
		// removeReceivedOfferAnswer later.
		_receivedOfferAnswer = Delegate.combine(_receivedOfferAnswer, value);
		return value;
	}

	public void removeReceivedOfferAnswer(SingleAction<ReceiveOfferAnswerArgs> value)
	{
		_receivedOfferAnswer = Delegate.remove(_receivedOfferAnswer, value);
	}

	public SingleAction<ReceiveCandidateArgs> addReceivedCandidate(SingleAction<ReceiveCandidateArgs> value)
	{
		// The same handler is returned so it can be passed to removeReceivedCandidate.
		_receivedCandidate = Delegate.combine(_receivedCandidate, value);
		return value;
	}

	public void removeReceivedCandidate(SingleAction<ReceiveCandidateArgs> value)
	{
		_receivedCandidate = Delegate.remove(_receivedCandidate, value);
	}

	/**
	 * Hands an offer or answer that arrived from a peer to the attached handlers.
	 */
	protected void raiseReceivedOfferAnswer(ReceiveOfferAnswerArgs args)
	{
		// The field is read once, so a handler removed during the check cannot leave invoke
		// running on null.
		SingleAction<ReceiveOfferAnswerArgs> receivedOfferAnswer = _receivedOfferAnswer;
		if (receivedOfferAnswer != null)
		{
			// Nothing is caught here. What a handler throws reaches the implementer's code that
			// called raise.
			receivedOfferAnswer.invoke(args);
		}
	}

	/**
	 * Hands a candidate that arrived from a peer to the attached handlers.
	 */
	protected void raiseReceivedCandidate(ReceiveCandidateArgs args)
	{
		// The field is read once, for the same reason as in raiseReceivedOfferAnswer.
		SingleAction<ReceiveCandidateArgs> receivedCandidate = _receivedCandidate;
		if (receivedCandidate != null)
		{
			receivedCandidate.invoke(args);
		}
	}

	/**
	 * Sends a local offer or answer to the peer that args.getPeerId() names.
	 */
	public abstract void sendOfferAnswer(SendOfferAnswerArgs args) throws Exception;

	/**
	 * Sends a local candidate to the peer that args.getPeerId() names.
	 */
	public abstract void sendCandidate(SendCandidateArgs args) throws Exception;
}
