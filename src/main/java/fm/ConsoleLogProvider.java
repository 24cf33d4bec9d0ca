package fm;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes log lines to standard output, the default provider of Log.
 */
public class ConsoleLogProvider extends LogProvider
{
	public ConsoleLogProvider(LogLevel level)
	{
		setLevel(level);
	}

	public void log(LogLevel level, String message, Exception ex)
	{
		// SimpleDateFormat is not thread-safe, so each line makes its own. Times are in the local
		// time zone.
		String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " " + level.toString().toUpperCase() + " " + message;
		if (ex != null)
		{
			line += " " + ex.toString();
		}
		System.out.println(line);
	}
}
