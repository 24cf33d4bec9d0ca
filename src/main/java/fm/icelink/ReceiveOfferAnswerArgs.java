package fm.icelink;

/**
 * An offer or answer that a SignalProvider received from a peer.
 */
public class ReceiveOfferAnswerArgs
{
	private String _peerId;
	private OfferAnswer _offerAnswer;
	private Object _peerState;

	/**
	 * Every field is set once here and has no setter; peerState is returned exactly as given.
	 */
	public ReceiveOfferAnswerArgs(String peerId, OfferAnswer offerAnswer, Object peerState)
	{
		_peerId = peerId;
		_offerAnswer = offerAnswer;
		_peerState = peerState;
	}

	public String getPeerId()
	{
		return _peerId;
	}

	public OfferAnswer getOfferAnswer()
	{
		return _offerAnswer;
	}

	public Object getPeerState()
	{
		return _peerState;
	}
}
