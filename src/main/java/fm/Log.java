/*
 * Routes every log call through one volatile provider. A line is written only when a provider is
 * set and the call's level number is at least the provider's: with the provider at Warn (3), debug
 * (1) and info (2) are dropped, while warn, error and fatal go through. Setting the provider to
 * null, or to level None (6, above Fatal's 5), silences everything. The getIs…Enabled methods
 * apply the same test, so callers can skip building messages.
 */
package fm;

/**
 * The library's log. Lines go to the provider, by default the console at level Info.
 */
public class Log
{
	/**
	 * Volatile, so a provider set on one thread is seen by logging calls on every other thread.
	 */
	private static volatile LogProvider _provider = new ConsoleLogProvider(LogLevel.Info);

	public static LogProvider getProvider()
	{
		return _provider;
	}

	public static void setProvider(LogProvider value)
	{
		_provider = value;
	}

	private static boolean isEnabled(LogLevel level)
	{
		// A null provider counts as disabled for every level, not as an error.
		LogProvider provider = _provider;
		return provider != null && level.getAssignedValue() >= provider.getLevel().getAssignedValue();
	}

	private static void write(LogLevel level, String message, Exception ex)
	{
		// The provider is read once here and that same reference is the one written to.
		LogProvider provider = _provider;
		if (isEnabled(level))
		{
			provider.log(level, message, ex);
		}
	}

	public static boolean getIsDebugEnabled()
	{
		return isEnabled(LogLevel.Debug);
	}

	public static boolean getIsInfoEnabled()
	{
		return isEnabled(LogLevel.Info);
	}

	public static boolean getIsWarnEnabled()
	{
		return isEnabled(LogLevel.Warn);
	}

	public static boolean getIsErrorEnabled()
	{
		return isEnabled(LogLevel.Error);
	}

	public static void debug(String message)
	{
		write(LogLevel.Debug, message, null);
	}

	public static void debug(String message, Exception ex)
	{
		write(LogLevel.Debug, message, ex);
	}

	public static void debugFormat(String format, String... args)
	{
		// The message is formatted before the level check in write, so the formatting runs even
		// when Debug is off.
		write(LogLevel.Debug, StringExtensions.format(format, (Object[])args), null);
	}

	public static void info(String message)
	{
		write(LogLevel.Info, message, null);
	}

	public static void infoFormat(String format, String... args)
	{
		write(LogLevel.Info, StringExtensions.format(format, (Object[])args), null);
	}

	public static void warn(String message)
	{
		write(LogLevel.Warn, message, null);
	}

	public static void warn(String message, Exception ex)
	{
		write(LogLevel.Warn, message, ex);
	}

	public static void warnFormat(String format, String... args)
	{
		write(LogLevel.Warn, StringExtensions.format(format, (Object[])args), null);
	}

	public static void error(String message)
	{
		write(LogLevel.Error, message, null);
	}

	public static void error(String message, Exception ex)
	{
		write(LogLevel.Error, message, ex);
	}

	public static void errorFormat(String format, String... args)
	{
		write(LogLevel.Error, StringExtensions.format(format, (Object[])args), null);
	}

	public static void fatal(String message)
	{
		write(LogLevel.Fatal, message, null);
	}

	public static void fatal(String message, Exception ex)
	{
		write(LogLevel.Fatal, message, ex);
	}
}
