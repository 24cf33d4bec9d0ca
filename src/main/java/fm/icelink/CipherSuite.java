package fm.icelink;

/**
 * A DTLS cipher suite, named as in the IANA TLS registry. The suites use ECDSA, the key type of
 * the certificates Certificate makes; the CBC suites also work with DTLS 1.0.
 */
public enum CipherSuite
{
	/**
	 * The GCM suites need DTLS 1.2. The CBC suites follow for peers limited to DTLS 1.0.
	 */
	TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256(org.bouncycastle.tls.CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256),
	TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384(org.bouncycastle.tls.CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384),
	TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA(org.bouncycastle.tls.CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA),
	TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA(org.bouncycastle.tls.CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA);

	/**
	 * The BouncyCastle suite code, reachable only inside this package.
	 */
	private final int _value;

	private CipherSuite(int value)
	{
		_value = value;
	}

	/**
	 * The suite's number in the registry, as org.bouncycastle.tls.CipherSuite has it.
	 */
	int getValue()
	{
		return _value;
	}
}
