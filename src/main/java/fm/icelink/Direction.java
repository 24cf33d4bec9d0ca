package fm.icelink;

/**
 * Which way media flows on a stream, as the SDP sendrecv, sendonly, recvonly and inactive
 * attributes say (RFC 4566). Default leaves it to the stream, which then sends and receives.
 */
public enum Direction
{
	/**
	 * These numbers are used outside Java, so renumbering a constant changes what it maps to.
	 */
	Default(0),
	SendReceive(1),
	SendOnly(2),
	ReceiveOnly(3),
	Inactive(4);

	private int _assignedValue;

	private Direction(int assignedValue)
	{
		_assignedValue = assignedValue;
	}

	/**
	 * The number that stands for this direction outside Java.
	 */
	public int getAssignedValue()
	{
		return _assignedValue;
	}

	/**
	 * The direction with the given number, or null if there is none.
	 */
	public static Direction getByAssignedValue(Integer value)
	{
		for (Direction direction : values())
		{
			// The Integer is unboxed here, so a null value throws NullPointerException.
			if (direction._assignedValue == value)
			{
				return direction;
			}
		}
		return null;
	}
}
