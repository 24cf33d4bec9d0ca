package fm.icelink;

/**
 * RESERVATION-TOKEN: the eight bytes that name a relay port the server reserved.
 */
public class STUNReservationTokenAttribute extends STUNAttribute
{
	private byte[] _token;

	public STUNReservationTokenAttribute(byte[] token)
	{
		_token = token;
	}

	static STUNReservationTokenAttribute fromValueBytes(byte[] valueBytes)
	{
		// Exactly 8 bytes, or null; the array is kept as given and getToken returns it.
		return valueBytes.length != 8 ? null : new STUNReservationTokenAttribute(valueBytes);
	}

	public byte[] getToken()
	{
		return _token;
	}

	@Override
	byte[] getValueBytes()
	{
		return _token;
	}
}
