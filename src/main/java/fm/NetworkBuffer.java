package fm;

/**
 * Reads values in network byte order.
 */
public class NetworkBuffer
{
	/**
	 * Reads the unsigned 16-bit value at the index.
	 */
	public static int fromData16(byte[] data, int index)
	{
		// Bytes 0x01 0x02 at the index give 258. index + 1 must lie within the array.
		return Binary.fromBytes16(data, index, false);
	}
}
