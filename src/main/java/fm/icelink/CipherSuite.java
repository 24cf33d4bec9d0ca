package fm.icelink;

/**
 * A DTLS cipher suite, named as in the IANA TLS registry. The suites use ECDSA, the key type of
 * the certificates Certificate makes; the CBC suites also work with DTLS 1.0.
 */
public enum CipherSuite
{
	TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256,
	TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384,
	TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA,
	TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA
}
