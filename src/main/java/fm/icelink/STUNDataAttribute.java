package fm.icelink;

/**
 * DATA: the application data a Send or Data indication carries.
 */
public class STUNDataAttribute extends STUNAttribute
{
	private byte[] _data;

	public STUNDataAttribute(byte[] data)
	{
		_data = data;
	}

	public byte[] getData()
	{
		return _data;
	}

	@Override
	byte[] getValueBytes()
	{
		// Returns the array as held; writeTo adds the padding.
		return _data;
	}
}
