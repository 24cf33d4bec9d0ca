/*
 * Models a STUN message and converts it to and from wire bytes. Subclasses fix the method through
 * getMethod, and the stored STUNMessageType supplies the class. getType packs both into the type
 * field, and parseBytes unpacks them. The attributes live in one list that is searched and
 * replaced by exact class, and the setters keep one attribute per class. getBytes writes the list
 * with MESSAGE-INTEGRITY and FINGERPRINT moved to the end. parseBytes rebuilds the matching
 * subclass through create and gives those two attributes the bytes they cover.
 */
package fm.icelink;

import fm.BitAssistant;
import fm.ByteCollection;
import fm.LockedRandomizer;

import java.util.ArrayList;

/**
 * A STUN message (RFC 5389, section 6): a 20-byte header with the type, the length of the
 * attributes, the magic cookie and the transaction id, then the attributes. MESSAGE-INTEGRITY
 * and FINGERPRINT are always written last, in that order.
 */
public abstract class STUNMessage
{
	/**
	 * These are the method numbers this code knows, and create maps each one to its message
	 * classes. createSiblingMessage scans every value from BindingMethod to ChannelBindMethod, and
	 * within that range 0x002 and 0x005 map to nothing.
	 */
	static final int BindingMethod = 0x001;
	static final int AllocateMethod = 0x003;
	static final int RefreshMethod = 0x004;
	static final int SendMethod = 0x006;
	static final int DataMethod = 0x007;
	static final int CreatePermissionMethod = 0x008;
	static final int ChannelBindMethod = 0x009;

	/**
	 * This magic cookie is written at bytes 4 to 7 of every header, and parseBytes rejects any
	 * input whose bytes 4 to 7 differ from it.
	 */
	private static final byte[] _magicCookie = new byte[] { 0x21, 0x12, (byte)0xA4, 0x42 };

	private STUNMessageType _messageType;
	/**
	 * A new id is generated as 12 random bytes when none is given. getHeader writes the array as
	 * it is, so an id supplied by the caller must be 12 bytes long to keep the header at 20 bytes.
	 * parseBytes also passes the id to each attribute it reads.
	 */
	private byte[] _transactionId;
	/**
	 * The list keeps insertion order, and getBytes writes it in that order except for the two
	 * trailing attributes.
	 */
	private ArrayList<STUNAttribute> _attributes = new ArrayList<STUNAttribute>();

	/**
	 * Creates a message; a null transaction id gets a new random one.
	 */
	protected STUNMessage(STUNMessageType messageType, byte[] transactionId)
	{
		_messageType = messageType;
		if (transactionId == null)
		{
			transactionId = new byte[12];
			LockedRandomizer.nextBytes(transactionId);
		}
		_transactionId = transactionId;
	}

	/**
	 * The STUN method of this message class.
	 */
	abstract int getMethod();

	public STUNMessageType getMessageType()
	{
		return _messageType;
	}

	public byte[] getTransactionId()
	{
		return _transactionId;
	}

	/**
	 * Returns the live list, so changes made through it show up in getBytes and in the getters.
	 * Such changes also bypass the one-per-class rule that setAttribute keeps.
	 */
	public ArrayList<STUNAttribute> getAttributes()
	{
		return _attributes;
	}

	/**
	 * Matches the exact runtime class, not subclasses, and returns the first match or null.
	 */
	private <T extends STUNAttribute> T getAttribute(Class<T> type)
	{
		for (STUNAttribute attribute : _attributes)
		{
			if (attribute.getClass() == type)
			{
				return type.cast(attribute);
			}
		}
		return null;
	}

	/**
	 * Replaces the attribute of the same class; null removes it.
	 */
	private void setAttribute(Class<? extends STUNAttribute> type, STUNAttribute value)
	{
		// The match is by exact class here too, so instances of a subclass stay in the list. The
		// new value is appended to the end of the list.
		_attributes.removeIf(attribute -> attribute.getClass() == type);
		if (value != null)
		{
			_attributes.add(value);
		}
	}

	/**
	 * A request/response method gets its request class for both requests and indications, while
	 * Send and Data always get their indication class. Methods outside the switch give null.
	 */
	private static STUNMessage create(int method, STUNMessageType messageType, byte[] transactionId)
	{
		boolean response = messageType == STUNMessageType.SuccessResponse || messageType == STUNMessageType.ErrorResponse;
		boolean success = messageType != STUNMessageType.ErrorResponse;
		STUNMessage message;
		switch (method)
		{
			case BindingMethod:
				message = response ? new STUNBindingResponse(transactionId, success) : new STUNBindingRequest(transactionId);
				break;
			case AllocateMethod:
				message = response ? new STUNAllocateResponse(transactionId, success) : new STUNAllocateRequest(transactionId);
				break;
			case RefreshMethod:
				message = response ? new STUNRefreshResponse(transactionId, success) : new STUNRefreshRequest(transactionId);
				break;
			case CreatePermissionMethod:
				message = response ? new STUNCreatePermissionResponse(transactionId, success) : new STUNCreatePermissionRequest(transactionId);
				break;
			case ChannelBindMethod:
				message = response ? new STUNChannelBindResponse(transactionId, success) : new STUNChannelBindRequest(transactionId);
				break;
			case SendMethod:
				message = new STUNSendIndication(transactionId);
				break;
			case DataMethod:
				message = new STUNDataIndication(transactionId);
				break;
			default:
				return null;
		}
		// Overrides the type each constructor chose, so the message keeps the class it was asked
		// for. For example, a Binding indication becomes a STUNBindingRequest whose type is
		// Indication.
		message._messageType = messageType;
		return message;
	}

	/**
	 * Creates the message of the same method as the given message class, of another message
	 * type: the error response to a request, say.
	 */
	public static STUNMessage createSiblingMessage(Class<?> type, STUNMessageType messageType, byte[] transactionId)
	{
		// Probes every method and every class until create yields an instance of the given class,
		// then builds that method with the wanted type. For example, STUNAllocateRequest.class
		// with ErrorResponse finds method 0x003 and returns a STUNAllocateResponse built with
		// success set to false. A class that matches no method gives null.
		for (int method = BindingMethod; method <= ChannelBindMethod; method++)
		{
			for (STUNMessageType current : STUNMessageType.values())
			{
				STUNMessage message = create(method, current, transactionId);
				if (message != null && message.getClass() == type)
				{
					return create(method, messageType, transactionId);
				}
			}
		}
		return null;
	}

	/**
	 * The header holds the type (2 bytes), the length of the attributes (2 bytes), the cookie (4
	 * bytes) and the transaction id, with the numbers in network byte order.
	 */
	private static byte[] getHeader(int type, int length, byte[] transactionId)
	{
		ByteCollection header = new ByteCollection();
		header.addRange(BitAssistant.getShortBytesFromIntegerNetwork(type));
		header.addRange(BitAssistant.getShortBytesFromIntegerNetwork(length));
		header.addRange(_magicCookie);
		header.addRange(transactionId);
		return header.toArray();
	}

	private static byte[] concat(byte[] a, byte[] b)
	{
		byte[] result = new byte[a.length + b.length];
		BitAssistant.copy(a, 0, result, 0, a.length);
		BitAssistant.copy(b, 0, result, a.length, b.length);
		return result;
	}

	/**
	 * The message type field: the method's bits with the class bits C0 (bit 4) and C1 (bit 8).
	 */
	private int getType()
	{
		int m = getMethod();
		int c = _messageType.getClassBits();
		// Method bits are split around bits 4 and 8 so that the class bits fit between them. For
		// example, an Allocate (0x003) error response has class bits 3: the method contributes
		// 0x0003, C0 adds 0x0010 and C1 adds 0x0100, which gives 0x0113.
		return (m & 0x000F) | ((m & 0x0070) << 1) | ((m & 0x0F80) << 2) | ((c & 1) << 4) | ((c & 2) << 7);
	}

	/**
	 * Writes the message; MESSAGE-INTEGRITY is computed with its key and FINGERPRINT over all
	 * that comes before it.
	 */
	public byte[] getBytes() throws Exception
	{
		ByteCollection body = new ByteCollection();
		STUNMessageIntegrityAttribute messageIntegrity = getMessageIntegrity();
		STUNFingerprintAttribute fingerprint = getFingerprint();
		// The two trailing attributes are skipped here wherever they sit in the list, and are
		// written below in a fixed order.
		for (STUNAttribute attribute : _attributes)
		{
			if (attribute != messageIntegrity && attribute != fingerprint)
			{
				attribute.writeTo(body);
			}
		}
		if (messageIntegrity != null)
		{
			byte[] bytes = body.toArray();
			// The length field used for signing already counts MESSAGE-INTEGRITY itself, which is
			// a 4-byte attribute header plus the 20-byte HMAC, hence the +24. FINGERPRINT is not
			// written yet, so it is left out of both the hash and the length.
			messageIntegrity.sign(concat(getHeader(getType(), bytes.length + 24, _transactionId), bytes));
			messageIntegrity.writeTo(body);
		}
		if (fingerprint != null)
		{
			byte[] bytes = body.toArray();
			// This runs after MESSAGE-INTEGRITY is written, so the checksum covers it. The +8
			// counts FINGERPRINT's 4-byte header and its 4-byte value.
			fingerprint.sign(concat(getHeader(getType(), bytes.length + 8, _transactionId), bytes));
			fingerprint.writeTo(body);
		}
		byte[] bytes = body.toArray();
		// The final header carries the full length of the body, including both trailing
		// attributes.
		return concat(getHeader(getType(), bytes.length, _transactionId), bytes);
	}

	/**
	 * Reads a message; anything that is not a well-formed STUN message of a known method, or
	 * whose FINGERPRINT does not match, gives null. Attributes of unknown types are skipped.
	 */
	public static STUNMessage parseBytes(byte[] bytes)
	{
		try
		{
			// Rejects input shorter than a header, a type field with either of its two top bits
			// set, and a wrong cookie.
			if (bytes == null || bytes.length < 20 || (bytes[0] & 0xC0) != 0 || !BitAssistant.sequencesAreEqual(BitAssistant.subArray(bytes, 4, 4), _magicCookie))
			{
				return null;
			}
			int length = BitAssistant.toIntegerFromShortNetwork(bytes, 2);
			// The length field must be a multiple of 4 and must match the bytes after the header
			// exactly, so any trailing or missing bytes give null.
			if (length % 4 != 0 || 20 + length != bytes.length)
			{
				return null;
			}
			int type = BitAssistant.toIntegerFromShortNetwork(bytes, 0);
			// Reverses getType: a type of 0x0113 gives method 0x003 and class bits 3, which is
			// ErrorResponse.
			int method = (type & 0x000F) | ((type & 0x00E0) >> 1) | ((type & 0x3E00) >> 2);
			int classBits = ((type >> 4) & 1) | ((type >> 7) & 2);
			byte[] transactionId = BitAssistant.subArray(bytes, 8, 12);
			// Indexes the enum by its declaration order, so the constants of STUNMessageType must
			// stay in class-bit order, 0 to 3.
			STUNMessage message = create(method, STUNMessageType.values()[classBits], transactionId);
			if (message == null)
			{
				return null;
			}

			int index = 20;
			// Each attribute is a type (2 bytes), a value length (2 bytes), the value, and then
			// padding up to a multiple of 4. A value that runs past the end rejects the whole
			// message.
			while (index + 4 <= bytes.length)
			{
				int typeCode = BitAssistant.toIntegerFromShortNetwork(bytes, index);
				int valueLength = BitAssistant.toIntegerFromShortNetwork(bytes, index + 2);
				if (index + 4 + valueLength > bytes.length)
				{
					return null;
				}
				STUNAttribute attribute = STUNAttribute.fromBytes(typeCode, BitAssistant.subArray(bytes, index + 4, valueLength), transactionId);
				if (attribute instanceof STUNMessageIntegrityAttribute)
				{
					// Copies everything before this attribute and rewrites the length field so the
					// message ends right after it, which reproduces what the sender hashed. For
					// example, at index 44 the length becomes 44 - 20 + 24 = 48. Checking the hash
					// needs the key, so that is left to isValid.
					byte[] signed = BitAssistant.subArray(bytes, 0, index);
					BitAssistant.copy(BitAssistant.getShortBytesFromIntegerNetwork(index + 24 - 20), 0, signed, 2, 2);
					((STUNMessageIntegrityAttribute)attribute).setSignedBytes(signed);
				}
				else if (attribute instanceof STUNFingerprintAttribute)
				{
					byte[] signed = BitAssistant.subArray(bytes, 0, index);
					// Does the same for FINGERPRINT with +8, and a checksum that does not match
					// drops the whole message.
					BitAssistant.copy(BitAssistant.getShortBytesFromIntegerNetwork(index + 8 - 20), 0, signed, 2, 2);
					if (!((STUNFingerprintAttribute)attribute).isValid(signed))
					{
						return null;
					}
				}
				if (attribute != null)
				{
					message._attributes.add(attribute);
				}
				// Skips the value and its padding: a 5-byte value advances 4 + 5 + 3 = 12 bytes.
				// Any attributes after FINGERPRINT are still read.
				index += 4 + valueLength + (4 - valueLength % 4) % 4;
			}
			return message;
		}
		catch (Exception ex)
		{
			// Any exception while reading, such as an index out of range, also gives null.
			return null;
		}
	}

	public STUNAlternateServerAttribute getAlternateServer()
	{
		return getAttribute(STUNAlternateServerAttribute.class);
	}

	public STUNChannelNumberAttribute getChannelNumber()
	{
		return getAttribute(STUNChannelNumberAttribute.class);
	}

	public void setChannelNumber(STUNChannelNumberAttribute value)
	{
		setAttribute(STUNChannelNumberAttribute.class, value);
	}

	public STUNDataAttribute getData()
	{
		return getAttribute(STUNDataAttribute.class);
	}

	public void setData(STUNDataAttribute value)
	{
		setAttribute(STUNDataAttribute.class, value);
	}

	public STUNDontFragmentAttribute getDontFragment()
	{
		return getAttribute(STUNDontFragmentAttribute.class);
	}

	public STUNErrorCodeAttribute getErrorCode()
	{
		return getAttribute(STUNErrorCodeAttribute.class);
	}

	public void setErrorCode(STUNErrorCodeAttribute value)
	{
		setAttribute(STUNErrorCodeAttribute.class, value);
	}

	public STUNEvenPortAttribute getEvenPort()
	{
		return getAttribute(STUNEvenPortAttribute.class);
	}

	public void setEvenPort(STUNEvenPortAttribute value)
	{
		setAttribute(STUNEvenPortAttribute.class, value);
	}

	/**
	 * On a parsed message, this attribute is only present if its checksum matched, because
	 * parseBytes drops the message otherwise.
	 */
	public STUNFingerprintAttribute getFingerprint()
	{
		return getAttribute(STUNFingerprintAttribute.class);
	}

	public void setFingerprint(STUNFingerprintAttribute value)
	{
		setAttribute(STUNFingerprintAttribute.class, value);
	}

	public STUNIceControlledAttribute getIceControlled()
	{
		return getAttribute(STUNIceControlledAttribute.class);
	}

	public void setIceControlled(STUNIceControlledAttribute value)
	{
		setAttribute(STUNIceControlledAttribute.class, value);
	}

	public STUNIceControllingAttribute getIceControlling()
	{
		return getAttribute(STUNIceControllingAttribute.class);
	}

	public void setIceControlling(STUNIceControllingAttribute value)
	{
		setAttribute(STUNIceControllingAttribute.class, value);
	}

	public STUNLifetimeAttribute getLifetime()
	{
		return getAttribute(STUNLifetimeAttribute.class);
	}

	public void setLifetime(STUNLifetimeAttribute value)
	{
		setAttribute(STUNLifetimeAttribute.class, value);
	}

	public STUNMappedAddressAttribute getMappedAddress()
	{
		return getAttribute(STUNMappedAddressAttribute.class);
	}

	public void setMappedAddress(STUNMappedAddressAttribute value)
	{
		setAttribute(STUNMappedAddressAttribute.class, value);
	}

	/**
	 * On a parsed message, this holds the received hash and the signed bytes, so the caller checks
	 * it with isValid and the key.
	 */
	public STUNMessageIntegrityAttribute getMessageIntegrity()
	{
		return getAttribute(STUNMessageIntegrityAttribute.class);
	}

	public void setMessageIntegrity(STUNMessageIntegrityAttribute value)
	{
		setAttribute(STUNMessageIntegrityAttribute.class, value);
	}

	public STUNNonceAttribute getNonce()
	{
		return getAttribute(STUNNonceAttribute.class);
	}

	public void setNonce(STUNNonceAttribute value)
	{
		setAttribute(STUNNonceAttribute.class, value);
	}

	public STUNPriorityAttribute getPriority()
	{
		return getAttribute(STUNPriorityAttribute.class);
	}

	public void setPriority(STUNPriorityAttribute value)
	{
		setAttribute(STUNPriorityAttribute.class, value);
	}

	public STUNRealmAttribute getRealm()
	{
		return getAttribute(STUNRealmAttribute.class);
	}

	public void setRealm(STUNRealmAttribute value)
	{
		setAttribute(STUNRealmAttribute.class, value);
	}

	public void setRequestedAddressFamily(STUNRequestedAddressFamilyAttribute value)
	{
		setAttribute(STUNRequestedAddressFamilyAttribute.class, value);
	}

	public STUNRequestedTransportAttribute getRequestedTransport()
	{
		return getAttribute(STUNRequestedTransportAttribute.class);
	}

	public void setRequestedTransport(STUNRequestedTransportAttribute value)
	{
		setAttribute(STUNRequestedTransportAttribute.class, value);
	}

	public STUNReservationTokenAttribute getReservationToken()
	{
		return getAttribute(STUNReservationTokenAttribute.class);
	}

	public void setReservationToken(STUNReservationTokenAttribute value)
	{
		setAttribute(STUNReservationTokenAttribute.class, value);
	}

	public STUNUseCandidateAttribute getUseCandidate()
	{
		return getAttribute(STUNUseCandidateAttribute.class);
	}

	public void setUseCandidate(STUNUseCandidateAttribute value)
	{
		setAttribute(STUNUseCandidateAttribute.class, value);
	}

	public STUNUsernameAttribute getUsername()
	{
		return getAttribute(STUNUsernameAttribute.class);
	}

	public void setUsername(STUNUsernameAttribute value)
	{
		setAttribute(STUNUsernameAttribute.class, value);
	}

	public STUNXorMappedAddressAttribute getXorMappedAddress()
	{
		return getAttribute(STUNXorMappedAddressAttribute.class);
	}

	public void setXorMappedAddress(STUNXorMappedAddressAttribute value)
	{
		setAttribute(STUNXorMappedAddressAttribute.class, value);
	}

	/**
	 * Returns only an attribute whose class is exactly STUNXorPeerAddressAttribute. The XOR-MAPPED
	 * and XOR-RELAYED subclasses come only through their own getters.
	 */
	public STUNXorPeerAddressAttribute getXorPeerAddress()
	{
		return getAttribute(STUNXorPeerAddressAttribute.class);
	}

	public void setXorPeerAddress(STUNXorPeerAddressAttribute value)
	{
		setAttribute(STUNXorPeerAddressAttribute.class, value);
	}

	public STUNXorRelayedAddressAttribute getXorRelayedAddress()
	{
		return getAttribute(STUNXorRelayedAddressAttribute.class);
	}

	public void setXorRelayedAddress(STUNXorRelayedAddressAttribute value)
	{
		setAttribute(STUNXorRelayedAddressAttribute.class, value);
	}
}
