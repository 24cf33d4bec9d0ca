package fm.icelink;

/**
 * The class of a STUN message (RFC 5389, section 6).
 */
public enum STUNMessageType
{
	/**
	 * Order must match the class bits: parseBytes indexes values() by them.
	 */
	Request(0),
	Indication(1),
	SuccessResponse(2),
	ErrorResponse(3);

	private int _classBits;

	private STUNMessageType(int classBits)
	{
		_classBits = classBits;
	}

	int getClassBits()
	{
		return _classBits;
	}
}
