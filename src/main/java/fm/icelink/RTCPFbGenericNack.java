package fm.icelink;

/**
 * One generic NACK entry: a lost packet ID (PID) and a bitmask (BLP) of which of the 16 packets
 * after it were lost too. Slot 0 is the PID itself, slots 1 to 16 the bits; each slot also has
 * a handled flag for the receiver to mark packets it has resent.
 */
public class RTCPFbGenericNack
{
	private int _packetId;
	private int _bitmask;
	/**
	 * The handled flags are local state only; they are neither written nor read with the packet.
	 */
	private boolean[] _handled = new boolean[17];

	public RTCPFbGenericNack(int packetId)
	{
		_packetId = packetId;
	}

	RTCPFbGenericNack(int packetId, int bitmask)
	{
		_packetId = packetId;
		_bitmask = bitmask;
	}

	public int getPacketId()
	{
		return _packetId;
	}

	int getBitmask()
	{
		return _bitmask;
	}

	/**
	 * Whether packet ID + plus (1 to 16) is lost too.
	 */
	public boolean getLostPacketIdPlus(int plus)
	{
		// Plus 1 is the lowest bit, so a bitmask of 0x0005 means PID + 1 and PID + 3 were lost.
		return (_bitmask & (1 << (plus - 1))) != 0;
	}

	public void setLostPacketIdPlus(int plus, boolean lost)
	{
		_bitmask = lost ? _bitmask | (1 << (plus - 1)) : _bitmask & ~(1 << (plus - 1));
	}

	/**
	 * Whether the packet in slot plus (0 to 16) has been dealt with, for example resent.
	 */
	public boolean getLostPacketIdPlusHandled(int plus)
	{
		// The array has 17 slots, so a plus outside 0 to 16 throws.
		return _handled[plus];
	}

	public void setLostPacketIdPlusHandled(int plus, boolean handled)
	{
		_handled[plus] = handled;
	}
}
