/*
 * Reads and writes unsigned 16- and 32-bit values and 64-bit values, in either byte order.
 */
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
		// Bytes 0x12 0x34 give 0x1234 big-endian and 0x3412 little-endian; masking with 0xFF keeps
		// the result in 0 to 65535.
		return littleEndian ? (second << 8) | first : (first << 8) | second;
	}

	/**
	 * Reads four bytes as an unsigned 32-bit value.
	 */
	public static long fromBytes32(byte[] input, int index, boolean littleEndian)
	{
		long high = fromBytes16(input, littleEndian ? index + 2 : index, littleEndian);
		long low = fromBytes16(input, littleEndian ? index : index + 2, littleEndian);
		// Combined as a long, so FF FF FF FF reads as 4294967295, not -1; big-endian 01 02 03 04
		// gives 0x0102 and 0x0304, which is 0x01020304.
		return (high << 16) | low;
	}

	public static byte[] toBytes64(long value, boolean littleEndian)
	{
		byte[] output = new byte[8];
		for (int i = 0; i < 8; i++)
		{
			// Pass i holds bits 8i to 8i+7, so the lowest byte goes to index 0 little-endian and
			// to index 7 big-endian.
			output[littleEndian ? i : 7 - i] = (byte)(value >> (8 * i));
		}
		return output;
	}

	public static void toBytes16(int value, boolean littleEndian, byte[] output, int index)
	{
		// Only the low 16 bits of value are written, at index and index + 1.
		output[index + (littleEndian ? 1 : 0)] = (byte)(value >> 8);
		output[index + (littleEndian ? 0 : 1)] = (byte)value;
	}
}
