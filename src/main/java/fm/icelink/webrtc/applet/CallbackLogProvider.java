package fm.icelink.webrtc.applet;

import fm.LogLevel;
import fm.LogProvider;
import fm.SingleAction;

/**
 * Hands each log line that fm.Log passes at or above the level to a callback; lines are dropped
 * while no callback is set.
 */
public class CallbackLogProvider extends LogProvider
{
	/**
	 * Volatile, because script sets the callback on one thread while others log.
	 */
	private volatile SingleAction<String> _callback;

	public void setCallback(SingleAction<String> value)
	{
		_callback = value;
	}

	/**
	 * The level set, or None when the level set is null (an unknown level number from script), so
	 * that nothing is written.
	 */
	@Override
	public LogLevel getLevel()
	{
		LogLevel level = super.getLevel();
		return level == null ? LogLevel.None : level;
	}

	public void log(LogLevel level, String message, Exception ex)
	{
		// Read once, so a concurrent setCallback(null) between the check and the call cannot leave
		// a null to invoke.
		SingleAction<String> callback = _callback;
		if (callback != null)
		{
			// The line is the upper-cased level name, a space and the message, then the
			// exception's text if there is one.
			String line = level.toString().toUpperCase() + " " + message;
			if (ex != null)
			{
				line += " " + ex.toString();
			}
			callback.invoke(line);
		}
	}
}
