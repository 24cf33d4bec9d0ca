package fm.icelink;

/**
 * A Data indication that relays a peer's data to a client, and the allocation it came in on.
 */
public class ReceiveInfo
{
	private STUNMessage _indication;
	private TURNAllocation _allocation;

	/**
	 * Both values are set once here and have no setters.
	 */
	public ReceiveInfo(STUNMessage indication, TURNAllocation allocation)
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
