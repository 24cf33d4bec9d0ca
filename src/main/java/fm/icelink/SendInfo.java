package fm.icelink;

/**
 * A Send indication and, once it is processed, the allocation that relayed it (null if none
 * did).
 */
public class SendInfo
{
	private STUNMessage _indication;
	private TURNAllocation _allocation;

	public SendInfo(STUNMessage indication)
	{
		// The allocation stays null; only the two-argument constructor sets one.
		this(indication, null);
	}

	public SendInfo(STUNMessage indication, TURNAllocation allocation)
	{
		_indication = indication;
		_allocation = allocation;
	}

	public STUNMessage getIndication()
	{
		return _indication;
	}

	public TURNAllocation getAllocation()
	{
		return _allocation;
	}
}
