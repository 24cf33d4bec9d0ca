package fm.icelink;

import fm.BitAssistant;

/**
 * CHANNEL-NUMBER: the channel a ChannelBind request binds, then two reserved bytes.
 */
public class STUNChannelNumberAttribute extends STUNAttribute
{
	private int _channelNumber;

	public STUNChannelNumberAttribute(int channelNumber)
	{
		_channelNumber = channelNumber;
	}

	static STUNChannelNumberAttribute fromValueBytes(byte[] valueBytes)
	{
		// Needs the full four bytes and reads only the first two; the reserved pair is ignored.
		return valueBytes.length < 4 ? null : new STUNChannelNumberAttribute(BitAssistant.toIntegerFromShortNetwork(valueBytes, 0));
	}

	public int getChannelNumber()
	{
		return _channelNumber;
	}

	@Override
	byte[] getValueBytes()
	{
		// High byte, low byte, then two zero bytes: channel 0x4000 gives 40 00 00 00.
		return new byte[] { (byte)(_channelNumber >> 8), (byte)_channelNumber, 0, 0 };
	}
}
