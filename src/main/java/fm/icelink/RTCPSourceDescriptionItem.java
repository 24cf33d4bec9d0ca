package fm.icelink;

/**
 * One SDES item: its type (1 CNAME, 2 NAME, 3 EMAIL ... 8 PRIV) and its text (at most 255
 * bytes in UTF-8).
 */
public class RTCPSourceDescriptionItem
{
	private byte _type;
	/**
	 * Starts empty so an item given only a type encodes with zero-length text.
	 */
	private String _text = "";

	public byte getType()
	{
		return _type;
	}

	public void setType(byte value)
	{
		_type = value;
	}

	public String getText()
	{
		return _text;
	}

	public void setText(String value)
	{
		_text = value;
	}
}
