package fm.icelink;

/**
 * An offer or answer that a SignalProvider sends to the peer.
 */
public class SendOfferAnswerArgs
{
	private OfferAnswer _offerAnswer;
	private String _peerId;
	/**
	 * All fields start null; the peer state is held as given and never read here.
	 */
	private Object _peerState;

	public OfferAnswer getOfferAnswer()
	{
		return _offerAnswer;
	}

	public void setOfferAnswer(OfferAnswer value)
	{
		_offerAnswer = value;
	}

	public String getPeerId()
	{
		return _peerId;
	}

	public void setPeerId(String value)
	{
		_peerId = value;
	}

	public Object getPeerState()
	{
		return _peerState;
	}

	public void setPeerState(Object value)
	{
		_peerState = value;
	}
}
