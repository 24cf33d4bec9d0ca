package fm.icelink.webrtc;

/**
 * Where local video comes from: a camera or the screen.
 */
public enum VideoSource
{
	/**
	 * These numbers are the values used outside Java; renumbering them changes what existing
	 * callers select.
	 */
	Camera(0),
	Screen(1);

	private int _assignedValue;

	private VideoSource(int assignedValue)
	{
		_assignedValue = assignedValue;
	}

	/**
	 * The number that stands for this source outside Java.
	 */
	public int getAssignedValue()
	{
		return _assignedValue;
	}

	/**
	 * The source with the given number, or null if there is none.
	 */
	public static VideoSource getByAssignedValue(int value)
	{
		for (VideoSource source : values())
		{
			if (source._assignedValue == value)
			{
				return source;
			}
		}
		// An unknown number gives null, not an exception.
		return null;
	}
}
