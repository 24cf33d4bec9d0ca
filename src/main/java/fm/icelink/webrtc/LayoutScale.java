package fm.icelink.webrtc;

/**
 * How a page-side video container fits a frame into its box: Stretch fills the box whatever the
 * aspect ratio, Contain shows the whole frame with bars, Cover fills the box and crops.
 */
public enum LayoutScale
{
	/**
	 * The numbers are fixed apart from declaration order, so reordering the constants does not
	 * change them.
	 */
	Stretch(0),
	Contain(1),
	Cover(2);

	private int _assignedValue;

	private LayoutScale(int assignedValue)
	{
		_assignedValue = assignedValue;
	}

	/**
	 * The number that stands for this scale outside Java.
	 */
	public int getAssignedValue()
	{
		return _assignedValue;
	}

	/**
	 * The scale with the given number, or null if there is none.
	 */
	public static LayoutScale getByAssignedValue(int value)
	{
		for (LayoutScale scale : values())
		{
			if (scale._assignedValue == value)
			{
				return scale;
			}
		}
		// An unknown number gives null rather than an exception, so callers must check.
		return null;
	}
}
