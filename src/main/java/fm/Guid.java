/*
 * Wraps a random UUID. toByteArray gives its 16 bytes, most significant half first, in the same
 * order as the hex digits of toString.
 */
package fm;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * A random globally unique identifier.
 */
public class Guid
{
	private UUID _uuid;

	private Guid(UUID uuid)
	{
		_uuid = uuid;
	}

	public static Guid newGuid()
	{
		return new Guid(UUID.randomUUID());
	}

	public byte[] toByteArray()
	{
		return ByteBuffer.allocate(16).putLong(_uuid.getMostSignificantBits()).putLong(_uuid.getLeastSignificantBits()).array();
	}

	@Override
	public String toString()
	{
		return _uuid.toString();
	}
}
