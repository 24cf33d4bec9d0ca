package fm.icelink;

/**
 * How RTP and RTCP are protected: the SRTP suites of RFC 3711 and RFC 4568 (Default is
 * AES_CM_128_HMAC_SHA1_80, Aes128Weak is AES_CM_128_HMAC_SHA1_32, NullStrong and NullWeak are
 * NULL_HMAC_SHA1_80 and _32), or Null for none.
 */
public enum EncryptionMode
{
	/**
	 * Default and NullStrong use a 10-byte RTP tag, Aes128Weak and NullWeak a 4-byte tag. Only
	 * Default and Aes128Weak encrypt.
	 */
	Default,
	Aes128Weak,
	NullStrong,
	NullWeak,
	Null
}
