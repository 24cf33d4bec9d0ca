package fm.icelink;

import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * MESSAGE-INTEGRITY: the HMAC-SHA1 of the message before it, keyed with the credentials' key
 * (RFC 5389, section 15.4). The message computes it when it is written and keeps the signed
 * bytes when it is read, so isValid can check a key.
 */
public class STUNMessageIntegrityAttribute extends STUNAttribute
{
	private byte[] _key;
	private byte[] _hash = new byte[20];
	private byte[] _signedBytes;

	public STUNMessageIntegrityAttribute(byte[] key)
	{
		_key = key;
	}

	static STUNMessageIntegrityAttribute fromValueBytes(byte[] valueBytes)
	{
		// An HMAC-SHA1 value is always 20 bytes; any other length gives null.
		if (valueBytes.length != 20)
		{
			return null;
		}
		// A read attribute has no key; only isValid with a caller's key can check it.
		STUNMessageIntegrityAttribute attribute = new STUNMessageIntegrityAttribute(null);
		attribute._hash = valueBytes;
		return attribute;
	}

	private static byte[] computeHash(byte[] key, byte[] input) throws Exception
	{
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(key, "HmacSHA1"));
		return mac.doFinal(input);
	}

	/**
	 * Signs the message bytes that precede this attribute, their length field already counting
	 * it.
	 */
	void sign(byte[] signedBytes) throws Exception
	{
		// Needs a key, so an attribute built by fromValueBytes cannot be signed again.
		_hash = computeHash(_key, signedBytes);
	}

	void setSignedBytes(byte[] signedBytes)
	{
		_signedBytes = signedBytes;
	}

	/**
	 * Whether the message read was signed with this key.
	 */
	public boolean isValid(byte[] key)
	{
		try
		{
			// False when the attribute was never read from a message, the key is null, or hashing
			// throws.
			return key != null && _signedBytes != null && MessageDigest.isEqual(_hash, computeHash(key, _signedBytes));
		}
		catch (Exception ex)
		{
			return false;
		}
	}

	@Override
	byte[] getValueBytes()
	{
		return _hash;
	}
}
