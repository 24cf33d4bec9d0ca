package fm.icelink.webrtc.applet;

import fm.Log;

import java.applet.Applet;

import netscape.javascript.JSObject;

/**
 * Base of the applets the page's script calls into: fm.Log writes to its callback log provider,
 * and it reads the page's user-agent.
 */
@SuppressWarnings("removal")
public class BaseApplet extends Applet
{
	private static final long serialVersionUID = 1L;

	/**
	 * The provider fm.Log writes to once this applet is constructed. Its lines reach script after a
	 * callback is set.
	 */
	protected final CallbackLogProvider logProvider = new CallbackLogProvider();

	public BaseApplet()
	{
		// Lines that fm.Log writes before script sets a callback are dropped.
		Log.setProvider(logProvider);
	}

	/**
	 * The page's navigator.userAgent, or null when the applet is not hosted by a browser.
	 */
	public String getUserAgent()
	{
		try
		{
			// JSObject.getWindow exists only in the browser plug-in's runtime, so it is looked up by
			// reflection; anywhere else the lookup fails and null is returned.
			JSObject window = (JSObject)JSObject.class.getMethod("getWindow", Applet.class).invoke(null, this);
			// Any failure here, such as a missing member or a failed cast, also ends in the catch
			// and gives null.
			JSObject navigator = (JSObject)window.getMember("navigator");
			return (String)navigator.getMember("userAgent");
		}
		catch (Exception ex)
		{
			return null;
		}
	}
}
