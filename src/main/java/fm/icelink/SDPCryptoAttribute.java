package fm.icelink;

import java.util.Base64;

/**
 * An SRTP key "a=crypto:tag suite inline:base64(key||salt)[|lifetime][|MKI:length] [params]"
 * (RFC 4568 section 9.1). The master key of the suites in SDPCryptoSuite is 16 bytes, the salt
 * 14. What follows the first key (lifetime, MKI, more keys, session parameters) is kept as text
 * and written back unchanged.
 */
public class SDPCryptoAttribute extends SDPAttribute
{
	private static final int _saltLength = 14;

	private int _tag;
	private String _cryptoSuite;
	private byte[] _key;
	private byte[] _salt;
	private String _tail = "";

	public SDPCryptoAttribute(int tag, String cryptoSuite)
	{
		super("crypto");
		_tag = tag;
		_cryptoSuite = cryptoSuite;
	}

	/**
	 * Sets the master key and salt; returns this attribute.
	 */
	public SDPCryptoAttribute setKeySalt(byte[] key, byte[] salt)
	{
		_key = key;
		_salt = salt;
		return this;
	}

	/**
	 * The number that lets an answer refer to this line of the offer.
	 */
	public int getTag()
	{
		return _tag;
	}

	public void setTag(int tag)
	{
		_tag = tag;
	}

	public String getCryptoSuite()
	{
		return _cryptoSuite;
	}

	public byte[] getKey()
	{
		return _key;
	}

	public byte[] getSalt()
	{
		return _salt;
	}

	public String getValue()
	{
		// setKeySalt must have been called first, since both arrays are read here.
		byte[] keySalt = new byte[_key.length + _salt.length];
		System.arraycopy(_key, 0, keySalt, 0, _key.length);
		System.arraycopy(_salt, 0, keySalt, _key.length, _salt.length);
		// _tail starts with its own separator, so nothing is inserted before it.
		return _tag + " " + _cryptoSuite + " inline:" + Base64.getEncoder().encodeToString(keySalt) + _tail;
	}

	static SDPCryptoAttribute parseValue(String value)
	{
		String[] parts = value.trim().split(" +", 3);
		SDPCryptoAttribute attribute = new SDPCryptoAttribute(Integer.parseInt(parts[0]), parts[1]);
		// parts[2] starts with the key method "inline:".
		String keyParams = parts[2].substring(parts[2].indexOf(':') + 1);
		int end = 0;
		// The key ends at the first '|', ';' or space. For "inline:<key>|2^20|1:4" the tail is
		// "|2^20|1:4".
		while (end < keyParams.length() && "|; ".indexOf(keyParams.charAt(end)) < 0)
		{
			end++;
		}
		byte[] keySalt = Base64.getDecoder().decode(keyParams.substring(0, end));
		// The last 14 decoded bytes are the salt, the rest the key: 30 bytes give a 16-byte key.
		// Under 14 bytes throws.
		byte[] key = new byte[keySalt.length - _saltLength];
		byte[] salt = new byte[_saltLength];
		System.arraycopy(keySalt, 0, key, 0, key.length);
		System.arraycopy(keySalt, key.length, salt, 0, _saltLength);
		attribute._tail = keyParams.substring(end);
		return attribute.setKeySalt(key, salt);
	}
}
