package fm.icelink.webrtc;

import fm.SingleAction;

import org.json.JSONObject;

/**
 * A named channel of a ReliableDataStream: an SCTP stream whose number is the channel's position
 * among the stream's channels. Both peers list the channels in the same order; strings and bytes
 * sent on a channel raise OnReceive of the peer's channel in that position. The other members of
 * the JSON a channel is read from (the page's own settings) are kept and written back by toJson.
 */
public class ReliableDataChannel
{
	/**
	 * The whole parsed object is kept, and the label is read from it each time; it is "" when
	 * absent.
	 */
	private final JSONObject _json;
	private SingleAction<ReliableDataReceiveArgs> _onReceive;

	private ReliableDataChannel(JSONObject json)
	{
		_json = json;
	}

	public String getLabel()
	{
		return _json.optString("label", "");
	}

	/**
	 * Raised when a string or bytes arrive on the channel.
	 */
	public SingleAction<ReliableDataReceiveArgs> getOnReceive()
	{
		return _onReceive;
	}

	public void setOnReceive(SingleAction<ReliableDataReceiveArgs> value)
	{
		// There is one handler only; setting a new one replaces the previous one.
		_onReceive = value;
	}

	/**
	 * Writes {"label": "..."} with the other members the channel was read with.
	 */
	public String toJson()
	{
		return _json.toString();
	}

	public static ReliableDataChannel fromJson(String json)
	{
		// org.json throws JSONException when the text is not a JSON object.
		return new ReliableDataChannel(new JSONObject(json));
	}
}
