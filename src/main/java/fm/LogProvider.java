package fm;

/**
 * Where Log writes its lines: the lines at or above the level are handed to log.
 */
public abstract class LogProvider
{
	/**
	 * Info until set; Log compares each line's level with this one.
	 */
	private LogLevel _level = LogLevel.Info;

	public LogLevel getLevel()
	{
		return _level;
	}

	public void setLevel(LogLevel value)
	{
		_level = value;
	}

	/**
	 * Writes one line; the exception may be null.
	 */
	public abstract void log(LogLevel level, String message, Exception ex);
}
