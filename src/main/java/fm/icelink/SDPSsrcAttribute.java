package fm.icelink;

/**
 * A source attribute "a=ssrc:ssrc-id attribute[:value]" (RFC 5576 section 4.1), for example
 * "a=ssrc:1234 cname:abc".
 */
public class SDPSsrcAttribute extends SDPAttribute
{
	/**
	 * A long, since an SSRC is an unsigned 32-bit value that can exceed int.
	 */
	private long _synchronizationSource;
	private String _attributeName;
	private String _attributeValue;

	/**
	 * @param attributeValue Null for a source attribute without a value.
	 */
	public SDPSsrcAttribute(long synchronizationSource, String attributeName, String attributeValue)
	{
		super("ssrc");
		_synchronizationSource = synchronizationSource;
		_attributeName = attributeName;
		_attributeValue = attributeValue;
	}

	public long getSynchronizationSource()
	{
		return _synchronizationSource;
	}

	/**
	 * The name of the source attribute, such as "cname".
	 */
	public String getAttributeName()
	{
		return _attributeName;
	}

	public String getAttributeValue()
	{
		return _attributeValue;
	}

	public String getValue()
	{
		String value = _synchronizationSource + " " + _attributeName;
		// A null value writes the name alone, with no ':'.
		return (_attributeValue == null) ? value : value + ":" + _attributeValue;
	}

	static SDPSsrcAttribute parseValue(String value)
	{
		// "1234 cname:abc" gives source 1234 and "cname:abc". Text without a space makes parts[1]
		// throw.
		String[] parts = value.trim().split(" +", 2);
		// Limit 2 keeps any later ':' inside the value.
		String[] attribute = parts[1].split(":", 2);
		return new SDPSsrcAttribute(Long.parseLong(parts[0]), attribute[0], (attribute.length > 1) ? attribute[1] : null);
	}
}
