package fm.icelink;

import java.util.ArrayList;

/**
 * A session description (RFC 4566): v=, o=, s=, the session c= line, t=, the session attributes
 * and the media descriptions. parse reads CRLF or LF line ends; toString writes the RFC 4566
 * section 5 order with CRLF. Session lines this class does not model (i=, u=, e=, p=, b=, r=,
 * z=, k=) are kept as text and written back in their places.
 */
public class SDPMessage
{
	/**
	 * Stays null in a parsed message until an o= line is read. toString calls it, so it must be
	 * set.
	 */
	private SDPOrigin _origin;
	private String _sessionName;
	private SDPConnectionData _connectionData;
	private ArrayList<SDPAttribute> _sessionAttributes = new ArrayList<SDPAttribute>();
	private ArrayList<SDPMediaDescription> _mediaDescriptions = new ArrayList<SDPMediaDescription>();
	// Includes the t= lines, which stay in order with their r= lines.
	private ArrayList<String> _otherLines = new ArrayList<String>();

	/**
	 * Used by parse, which fills the fields from the text.
	 */
	private SDPMessage()
	{
	}

	/**
	 * A message without media, active at all times ("t=0 0").
	 */
	public SDPMessage(SDPOrigin origin, String sessionName)
	{
		_origin = origin;
		_sessionName = sessionName;
		// RFC 4566 requires at least one t= line. "0 0" means no start or stop time.
		_otherLines.add("t=0 0");
	}

	public void addMediaDescription(SDPMediaDescription mediaDescription)
	{
		_mediaDescriptions.add(mediaDescription);
	}

	public SDPMediaDescription[] getMediaDescriptions()
	{
		return _mediaDescriptions.toArray(new SDPMediaDescription[0]);
	}

	public SDPAttribute[] getSessionAttributes()
	{
		return _sessionAttributes.toArray(new SDPAttribute[0]);
	}

	/**
	 * Reads a whole session description. Lines before the first m= belong to the session, later
	 * ones to the media description above them.
	 */
	public static SDPMessage parse(String s)
	{
		SDPMessage message = new SDPMessage();
		SDPMediaDescription media = null;
		// Splitting on LF and then dropping a trailing CR reads both CRLF and LF text.
		for (String line : s.split("\n"))
		{
			if (line.endsWith("\r"))
			{
				line = line.substring(0, line.length() - 1);
			}
			// Skips blank lines, including the empty piece after a final line end.
			if (line.length() < 2)
			{
				continue;
			}
			// Drops the type letter and the '=' after it.
			String value = line.substring(2);
			switch (line.charAt(0))
			{
				// v= is not kept; toString always writes "v=0".
				case 'v':
					break;
				case 'o':
					message._origin = SDPOrigin.parse(value);
					break;
				case 's':
					message._sessionName = value;
					break;
				// Every later c=, a= and other line goes to this media description until the next
				// m=.
				case 'm':
					media = new SDPMediaDescription(SDPMedia.parse(value));
					message._mediaDescriptions.add(media);
					break;
				case 'c':
					if (media == null)
					{
						message._connectionData = SDPConnectionData.parse(value);
					}
					else
					{
						media.setConnectionData(SDPConnectionData.parse(value));
					}
					break;
				case 'a':
					if (media == null)
					{
						message._sessionAttributes.add(SDPAttribute.parse(value));
					}
					else
					{
						media.addMediaAttribute(SDPAttribute.parse(value));
					}
					break;
				// Keeps the whole line with its letter, so toString can pick it by type.
				default:
					(media == null ? message._otherLines : media._otherLines).add(line);
					break;
			}
		}
		return message;
	}

	static void appendLine(StringBuilder builder, String line)
	{
		builder.append(line).append("\r\n");
	}

	/**
	 * Appends, in their order, the lines whose type letter is in types.
	 */
	static void appendLines(StringBuilder builder, ArrayList<String> lines, String types)
	{
		for (String line : lines)
		{
			if (types.indexOf(line.charAt(0)) >= 0)
			{
				appendLine(builder, line);
			}
		}
	}

	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		appendLine(builder, "v=0");
		appendLine(builder, _origin.toString());
		appendLine(builder, "s=" + _sessionName);
		// i=, u=, e= and p= go before the session c= line, and b=, t=, r=, z= and k= after it.
		// Each pass keeps list order, so r= lines stay behind their t= line.
		appendLines(builder, _otherLines, "iuep");
		if (_connectionData != null)
		{
			appendLine(builder, _connectionData.toString());
		}
		appendLines(builder, _otherLines, "btrzk");
		for (SDPAttribute attribute : _sessionAttributes)
		{
			appendLine(builder, attribute.toString());
		}
		for (SDPMediaDescription mediaDescription : _mediaDescriptions)
		{
			// Each media description writes its own lines with their line ends.
			builder.append(mediaDescription.toString());
		}
		return builder.toString();
	}
}
