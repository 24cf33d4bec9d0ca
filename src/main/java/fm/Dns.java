package fm;

import java.net.InetAddress;

/**
 * Host name resolution.
 */
public class Dns
{
	/**
	 * Resolves the host on another thread and calls back with its addresses and the state; a
	 * null or unknown host gives an empty array.
	 */
	public static void resolve(String host, DoubleAction<String[], Object> callback, Object state)
	{
		Thread thread = new Thread(() ->
		{
			// Stays empty when the host is null, empty or fails to resolve.
			String[] addresses = new String[0];
			if (!StringExtensions.isNullOrEmpty(host))
			{
				try
				{
					InetAddress[] resolved = InetAddress.getAllByName(host);
					addresses = new String[resolved.length];
					for (int i = 0; i < resolved.length; i++)
					{
						addresses[i] = resolved[i].getHostAddress();
					}
				}
				catch (Exception ex)
				{
					Log.debug("Could not resolve " + host + ".", ex);
				}
			}
			// The callback runs on the resolving thread, not on the caller's.
			callback.invoke(addresses, state);
		}, "Dns");
		// A daemon thread, so a slow lookup never keeps the process alive.
		thread.setDaemon(true);
		thread.start();
	}
}
