package fm.icelink.webrtc;

import fm.Convert;
import fm.Dynamic;
import fm.icelink.Link;

import org.json.JSONObject;

/**
 * A string or bytes that arrived on a channel of a ReliableDataStream, and the link they came
 * over. Of the string and the bytes, the one that did not arrive is null.
 */
public class ReliableDataReceiveArgs extends Dynamic
{
	private final Link _link;
	private final ReliableDataChannel _channel;
	private final String _dataString;
	private final byte[] _dataBytes;

	public ReliableDataReceiveArgs(Link link, ReliableDataChannel channel, String dataString, byte[] dataBytes)
	{
		_link = link;
		_channel = channel;
		_dataString = dataString;
		_dataBytes = dataBytes;
	}

	public Link getLink()
	{
		return _link;
	}

	public ReliableDataChannel getChannel()
	{
		return _channel;
	}

	public String getDataString()
	{
		return _dataString;
	}

	public byte[] getDataBytes()
	{
		return _dataBytes;
	}

	/**
	 * Writes {"channel": {...}, "dataString": "..."} or {"channel": {...}, "dataBytes": "Base64"};
	 * the link has no JSON form.
	 */
	public String toJson()
	{
		JSONObject json = new JSONObject();
		// The channel is nested as an object rather than a string, by parsing its own JSON back.
		json.put("channel", new JSONObject(_channel.toJson()));
		// org.json drops a member put with null, so only one of dataString and dataBytes appears.
		json.put("dataString", _dataString);
		// JSON has no byte type, so the bytes go as Base64.
		json.put("dataBytes", _dataBytes == null ? null : Convert.toBase64String(_dataBytes));
		return json.toString();
	}
}
