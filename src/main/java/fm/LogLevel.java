package fm;

/**
 * How severe a log line is; a provider writes the lines at or above its level.
 */
public enum LogLevel
{
	Debug(1),
	Info(2),
	Warn(3),
	Error(4),
	Fatal(5),
	/**
	 * None is above every line level, so a provider at None writes nothing.
	 */
	None(6);

	private int _assignedValue;

	private LogLevel(int assignedValue)
	{
		_assignedValue = assignedValue;
	}

	public int getAssignedValue()
	{
		return _assignedValue;
	}

	/**
	 * The level with the given number, or null if there is none.
	 */
	public static LogLevel getByAssignedValue(int value)
	{
		// Numbers that match no level give null.
		for (LogLevel level : values())
		{
			if (level._assignedValue == value)
			{
				return level;
			}
		}
		return null;
	}
}
