package fm;

/**
 * Reads and writes integers in either byte order.
 */
public class Binary
{
	public static int fromBytes16(byte[] input, int index, boolean littleEndian)
	{
		int first = input[index] & 0xFF;
		int second = input[index + 1] & 0xFF;
		return littleEndian ? (second << 8) | first : (first << 8) | second;
	}

	public static void toBytes16(int value, boolean littleEndian, byte[] output, int index)
	{
		output[index + (littleEndian ? 1 : 0)] = (byte)(value >> 8);
		output[index + (littleEndian ? 0 : 1)] = (byte)value;
	}
}
