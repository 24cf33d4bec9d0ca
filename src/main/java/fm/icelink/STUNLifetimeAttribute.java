/*
 * Holds the LIFETIME attribute as a 32-bit integer that is read and written through the
 * STUNAttribute helpers.
 */
package fm.icelink;

/**
 * LIFETIME: the seconds an allocation lasts without a refresh.
 */
public class STUNLifetimeAttribute extends STUNAttribute
{
	private int _lifetime;

	public STUNLifetimeAttribute(int lifetime)
	{
		_lifetime = lifetime;
	}

	static STUNLifetimeAttribute fromValueBytes(byte[] valueBytes)
	{
		// Values shorter than 4 bytes give null, and any bytes after the first four are ignored.
		return valueBytes.length < 4 ? null : new STUNLifetimeAttribute(STUNAttribute.readInteger(valueBytes, 0));
	}

	public int getLifetime()
	{
		return _lifetime;
	}

	@Override
	byte[] getValueBytes()
	{
		return STUNAttribute.getIntegerBytes(_lifetime);
	}
}
