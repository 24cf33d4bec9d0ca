package fm.icelink.webrtc;

import fm.SingleAction;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * A named channel of a DataChannelStream. Both peers list the channels they use by label; a
 * message sent on a channel raises OnReceive of the peer's channel with the same label. The other
 * members of the JSON a channel is read from (the page's own settings) are kept and written back
 * by toJson.
 */
public class DataChannelInfo
{
	private final JSONObject _json;
	/**
	 * Not part of the JSON, so toJson and fromJson never carry the handler.
	 */
	private SingleAction<DataChannelReceiveArgs> _onReceive;

	private DataChannelInfo(JSONObject json)
	{
		// Only fromJson builds a channel. The object is kept as read, so toJson writes back every
		// member.
		_json = json;
	}

	public String getLabel()
	{
		return _json.optString("label", "");
	}

	/**
	 * Raised when a message arrives on the channel with this label.
	 */
	public SingleAction<DataChannelReceiveArgs> getOnReceive()
	{
		return _onReceive;
	}

	public void setOnReceive(SingleAction<DataChannelReceiveArgs> value)
	{
		_onReceive = value;
	}

	/**
	 * The RTP encoding name the channel's format has in the SDP: "data-" and the label's UTF-8
	 * bytes in lower-case hex, a token whatever the label holds that both peers derive alike and
	 * that formats, matched without regard to case, cannot confuse.
	 */
	String getEncodingName()
	{
		// For example, the label "Chat" gives "data-43686174".
		StringBuilder name = new StringBuilder("data-");
		for (byte b : getLabel().getBytes(StandardCharsets.UTF_8))
		{
			// Masking makes each byte an int from 0 to 255, so each gives exactly two digits.
			name.append(String.format("%02x", b & 0xFF));
		}
		return name.toString();
	}

	/**
	 * Writes {"label": "..."} with the other members the channel was read with.
	 */
	public String toJson()
	{
		return _json.toString();
	}

	public static DataChannelInfo fromJson(String json)
	{
		// Throws, as org.json does, when the text is not a JSON object.
		return new DataChannelInfo(new JSONObject(json));
	}
}
