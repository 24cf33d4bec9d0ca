/*
 * Big-endian reads and writes built on Binary, plus thin wrappers for copying, comparing and
 * slicing byte arrays.
 */
package fm;

import java.util.Arrays;

/**
 * Byte array helpers; "network" means big-endian.
 */
public class BitAssistant
{
	public static byte castByte(int value)
	{
		// Keeps the low 8 bits: 200 becomes -56.
		return (byte)value;
	}

	public static void copy(byte[] source, int sourceIndex, byte[] destination, int destinationIndex, int length)
	{
		System.arraycopy(source, sourceIndex, destination, destinationIndex, length);
	}

	public static byte[] getShortBytesFromIntegerNetwork(int value)
	{
		byte[] bytes = new byte[2];
		// 0x1234 gives {0x12, 0x34}; bits above 16 are dropped.
		Binary.toBytes16(value, false, bytes, 0);
		return bytes;
	}

	public static boolean sequencesAreEqual(byte[] a, byte[] b)
	{
		return Arrays.equals(a, b);
	}

	public static byte[] subArray(byte[] array, int offset, int count)
	{
		// Throws if offset is past the end of the array; a count that runs past the end pads the
		// copy with zeros.
		return Arrays.copyOfRange(array, offset, offset + count);
	}

	/**
	 * Reads eight bytes as a long.
	 */
	public static long toLongNetwork(byte[] value, int startIndex)
	{
		// Both halves come back unsigned, so the low half cannot set the high bits. A high byte of
		// 0x80 or more gives a negative long.
		return (Binary.fromBytes32(value, startIndex, false) << 32) | Binary.fromBytes32(value, startIndex + 4, false);
	}

	/**
	 * Reads four bytes as an unsigned integer.
	 */
	public static long toLongFromIntegerNetwork(byte[] value, int startIndex)
	{
		return Binary.fromBytes32(value, startIndex, false);
	}

	public static int toIntegerFromShortNetwork(byte[] value, int startIndex)
	{
		return Binary.fromBytes16(value, startIndex, false);
	}
}
