/*
 * Base of the STUN attributes, mapping each attribute class to its wire type code and back.
 * Writing goes through writeTo, which takes the raw value from the subclass's getValueBytes and
 * frames it with the code from _typeCodes, the unpadded length and zero padding. Reading goes
 * through fromBytes, which picks a subclass parser by type code. The XOR helpers mask ports and
 * addresses in place for the XOR address attributes, and readInteger and getIntegerBytes convert
 * 32-bit values for subclasses such as FINGERPRINT.
 */
package fm.icelink;

import fm.Binary;
import fm.BitAssistant;
import fm.ByteCollection;

import java.util.HashMap;

/**
 * A STUN attribute (RFC 5389, section 15; RFC 5766, section 14; RFC 5245, section 19.1): a type,
 * a length and a value padded to four bytes.
 */
public abstract class STUNAttribute
{
	/**
	 * The fixed magic cookie; its bytes are the XOR mask for ports and the first four address
	 * bytes.
	 */
	private static final byte[] _magicCookie = new byte[] { 0x21, 0x12, (byte)0xA4, 0x42 };
	/**
	 * Keyed by exact class, so a subclass such as ALTERNATE-SERVER needs its own entry even though
	 * its parent has one; fromBytes holds the reverse mapping and must stay in step.
	 */
	private static final HashMap<Class<?>, Integer> _typeCodes = new HashMap<Class<?>, Integer>();

	static
	{
		_typeCodes.put(STUNMappedAddressAttribute.class, 0x0001);
		_typeCodes.put(STUNUsernameAttribute.class, 0x0006);
		_typeCodes.put(STUNMessageIntegrityAttribute.class, 0x0008);
		_typeCodes.put(STUNErrorCodeAttribute.class, 0x0009);
		_typeCodes.put(STUNChannelNumberAttribute.class, 0x000C);
		_typeCodes.put(STUNLifetimeAttribute.class, 0x000D);
		_typeCodes.put(STUNXorPeerAddressAttribute.class, 0x0012);
		_typeCodes.put(STUNDataAttribute.class, 0x0013);
		_typeCodes.put(STUNRealmAttribute.class, 0x0014);
		_typeCodes.put(STUNNonceAttribute.class, 0x0015);
		_typeCodes.put(STUNXorRelayedAddressAttribute.class, 0x0016);
		_typeCodes.put(STUNRequestedAddressFamilyAttribute.class, 0x0017);
		_typeCodes.put(STUNEvenPortAttribute.class, 0x0018);
		_typeCodes.put(STUNRequestedTransportAttribute.class, 0x0019);
		_typeCodes.put(STUNDontFragmentAttribute.class, 0x001A);
		_typeCodes.put(STUNXorMappedAddressAttribute.class, 0x0020);
		_typeCodes.put(STUNReservationTokenAttribute.class, 0x0022);
		_typeCodes.put(STUNPriorityAttribute.class, 0x0024);
		_typeCodes.put(STUNUseCandidateAttribute.class, 0x0025);
		_typeCodes.put(STUNAlternateServerAttribute.class, 0x8023);
		_typeCodes.put(STUNFingerprintAttribute.class, 0x8028);
		_typeCodes.put(STUNIceControlledAttribute.class, 0x8029);
		_typeCodes.put(STUNIceControllingAttribute.class, 0x802A);
	}

	/**
	 * The attribute's value, without type, length or padding.
	 */
	abstract byte[] getValueBytes();

	int getTypeCode()
	{
		// A class missing from the map yields null here, and unboxing it throws
		// NullPointerException.
		return _typeCodes.get(getClass());
	}

	/**
	 * Appends type, length, value and padding.
	 */
	void writeTo(ByteCollection bytes)
	{
		byte[] value = getValueBytes();
		bytes.addRange(BitAssistant.getShortBytesFromIntegerNetwork(getTypeCode()));
		// The length field counts only the value, not the padding that follows.
		bytes.addRange(BitAssistant.getShortBytesFromIntegerNetwork(value.length));
		bytes.addRange(value);
		// Pads the value to a multiple of four: a 5-byte value gets (4 - 1) % 4 = 3 zero bytes, an
		// 8-byte value gets (4 - 0) % 4 = 0.
		bytes.addRange(new byte[(4 - value.length % 4) % 4]);
	}

	/**
	 * Reads one attribute value; an attribute of a type this library does not know, or a value
	 * it cannot read, gives null.
	 */
	static STUNAttribute fromBytes(int typeCode, byte[] valueBytes, byte[] transactionId)
	{
		switch (typeCode)
		{
			case 0x0001:
				return STUNMappedAddressAttribute.fromValueBytes(valueBytes);
			case 0x0006:
				return STUNUsernameAttribute.fromValueBytes(valueBytes);
			case 0x0008:
				return STUNMessageIntegrityAttribute.fromValueBytes(valueBytes);
			case 0x0009:
				return STUNErrorCodeAttribute.fromValueBytes(valueBytes);
			case 0x000C:
				return STUNChannelNumberAttribute.fromValueBytes(valueBytes);
			case 0x000D:
				return STUNLifetimeAttribute.fromValueBytes(valueBytes);
			case 0x0012:
				// The XOR address types also take the transaction id, which unmasks an IPv6
				// address.
				return STUNXorPeerAddressAttribute.fromValueBytes(valueBytes, transactionId);
			case 0x0013:
				return new STUNDataAttribute(valueBytes);
			case 0x0014:
				return STUNRealmAttribute.fromValueBytes(valueBytes);
			case 0x0015:
				return STUNNonceAttribute.fromValueBytes(valueBytes);
			case 0x0016:
				return STUNXorRelayedAddressAttribute.fromValueBytes(valueBytes, transactionId);
			case 0x0017:
				return STUNRequestedAddressFamilyAttribute.fromValueBytes(valueBytes);
			case 0x0018:
				return STUNEvenPortAttribute.fromValueBytes(valueBytes);
			case 0x0019:
				return STUNRequestedTransportAttribute.fromValueBytes(valueBytes);
			case 0x001A:
				// DONT-FRAGMENT and USE-CANDIDATE carry no value, so their value bytes are not
				// read.
				return new STUNDontFragmentAttribute();
			case 0x0020:
				return STUNXorMappedAddressAttribute.fromValueBytes(valueBytes, transactionId);
			case 0x0022:
				return STUNReservationTokenAttribute.fromValueBytes(valueBytes);
			case 0x0024:
				return STUNPriorityAttribute.fromValueBytes(valueBytes);
			case 0x0025:
				return new STUNUseCandidateAttribute();
			case 0x8023:
				return STUNAlternateServerAttribute.fromValueBytes(valueBytes);
			case 0x8028:
				return STUNFingerprintAttribute.fromValueBytes(valueBytes);
			case 0x8029:
				// The ICE role attributes need eight bytes for their 64-bit value; shorter values
				// give null.
				return valueBytes.length < 8 ? null : new STUNIceControlledAttribute(BitAssistant.toLongNetwork(valueBytes, 0));
			case 0x802A:
				return valueBytes.length < 8 ? null : new STUNIceControllingAttribute(BitAssistant.toLongNetwork(valueBytes, 0));
			default:
				return null;
		}
	}

	/**
	 * XORs the port with the most significant 16 bits of the magic cookie.
	 */
	static void xorPort(byte[] portBytes, byte[] transactionId)
	{
		// Changes the array in place, and applying it twice restores the port: port 0x1F90 becomes
		// 0x1F ^ 0x21, 0x90 ^ 0x12, that is 0x3E82.
		portBytes[0] ^= _magicCookie[0];
		portBytes[1] ^= _magicCookie[1];
	}

	/**
	 * XORs an IPv4 address with the magic cookie, an IPv6 address with the magic cookie and the
	 * transaction id.
	 */
	static void xorIPAddress(byte[] ipAddressBytes, byte[] transactionId)
	{
		for (int i = 0; i < ipAddressBytes.length; i++)
		{
			// Bytes 0 to 3 use the cookie and bytes 4 to 15 use transaction id bytes 0 to 11, so
			// an IPv6 address needs a transaction id of at least 12 bytes; like xorPort it works
			// in place and both masks and unmasks.
			ipAddressBytes[i] ^= (i < 4) ? _magicCookie[i] : transactionId[i - 4];
		}
	}

	static String getBlankIPv4Address()
	{
		return "0.0.0.0";
	}

	static String getBlankIPv6Address()
	{
		return "::";
	}

	static byte[] getBlankIPv4AddressBytes()
	{
		return new byte[4];
	}

	static byte[] getBlankIPv6AddressBytes()
	{
		return new byte[16];
	}

	static int readInteger(byte[] bytes, int index)
	{
		// Joins the 16-bit value at index as the high half and the one at index + 2 as the low
		// half.
		return (Binary.fromBytes16(bytes, index, false) << 16) | Binary.fromBytes16(bytes, index + 2, false);
	}

	static byte[] getIntegerBytes(int value)
	{
		// Most significant byte first: 0x01020304 gives { 1, 2, 3, 4 }.
		return new byte[] { (byte)(value >> 24), (byte)(value >> 16), (byte)(value >> 8), (byte)value };
	}
}
