package fm.icelink.webrtc;

import fm.Dynamic;
import fm.icelink.Link;

import org.json.JSONObject;

/**
 * Text that arrived on a channel of a DataChannelStream, and the link it came over.
 */
public class DataChannelReceiveArgs extends Dynamic
{
	private final Link _link;
	private final DataChannelInfo _channel;
	private final String _data;

	/**
	 * DataChannelStream passes the payload decoded as UTF-8.
	 */
	public DataChannelReceiveArgs(Link link, DataChannelInfo channel, String data)
	{
		_link = link;
		_channel = channel;
		_data = data;
	}

	public Link getLink()
	{
		return _link;
	}

	public DataChannelInfo getChannel()
	{
		return _channel;
	}

	public String getData()
	{
		return _data;
	}

	/**
	 * Writes {"channel": {...}, "data": "..."}; the link has no JSON form.
	 */
	public String toJson()
	{
		JSONObject json = new JSONObject();
		// The channel is written as a nested JSON object rather than a string, by parsing its
		// toJson text.
		json.put("channel", new JSONObject(_channel.toJson()));
		json.put("data", _data);
		return json.toString();
	}
}
