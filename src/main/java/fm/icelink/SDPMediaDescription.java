package fm.icelink;

import java.util.ArrayList;

/**
 * A media description (RFC 4566 section 5): the m= line, its c= line and its attributes. Other
 * media-level lines (i=, b=, k=) are kept as text and written back in their RFC 4566 places.
 */
public class SDPMediaDescription
{
	private SDPMedia _media;
	private SDPConnectionData _connectionData;
	private ArrayList<SDPAttribute> _mediaAttributes = new ArrayList<SDPAttribute>();
	ArrayList<String> _otherLines = new ArrayList<String>();

	public SDPMediaDescription(SDPMedia media)
	{
		_media = media;
	}

	public SDPMedia getMedia()
	{
		return _media;
	}

	/**
	 * The media-level c= line, or null when the session-level one applies.
	 */
	public SDPConnectionData getConnectionData()
	{
		return _connectionData;
	}

	public void setConnectionData(SDPConnectionData connectionData)
	{
		_connectionData = connectionData;
	}

	public SDPAttribute[] getMediaAttributes()
	{
		// A new array on each call. Changing it does not change this description; use
		// addMediaAttribute.
		return _mediaAttributes.toArray(new SDPAttribute[0]);
	}

	public void addMediaAttribute(SDPAttribute attribute)
	{
		_mediaAttributes.add(attribute);
	}

	/**
	 * The lines of this description, each ending in CRLF.
	 */
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		SDPMessage.appendLine(builder, _media.toString());
		// RFC 4566 orders media-level lines m, i, c, b, k, a. They are written in that order.
		SDPMessage.appendLines(builder, _otherLines, "i");
		if (_connectionData != null)
		{
			SDPMessage.appendLine(builder, _connectionData.toString());
		}
		SDPMessage.appendLines(builder, _otherLines, "bk");
		// Attributes are written in the order they were added.
		for (SDPAttribute attribute : _mediaAttributes)
		{
			SDPMessage.appendLine(builder, attribute.toString());
		}
		return builder.toString();
	}
}
