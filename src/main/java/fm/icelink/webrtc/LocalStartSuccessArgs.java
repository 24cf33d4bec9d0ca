package fm.icelink.webrtc;

import fm.Dynamic;

import org.json.JSONObject;

/**
 * A LocalMediaStream whose devices opened.
 */
public class LocalStartSuccessArgs extends Dynamic
{
	private LocalMediaStream _localStream;

	/**
	 * start passes the very LocalMediaStream it was called on.
	 */
	public LocalStartSuccessArgs(LocalMediaStream localStream)
	{
		_localStream = localStream;
	}

	public LocalMediaStream getLocalStream()
	{
		return _localStream;
	}

	/**
	 * Serializes to an empty object: the local stream has no JSON form.
	 */
	public String toJson()
	{
		return new JSONObject().toString();
	}
}
