package fm.icelink;

/**
 * The certificate fingerprint "a=fingerprint:hash-function fingerprint" (RFC 4572 section 5),
 * for example "sha-256 AB:CD:...".
 */
public class SDPFingerprintAttribute extends SDPAttribute
{
	private String _hashFunction;
	private String _fingerprint;

	public SDPFingerprintAttribute(String hashFunction, String fingerprint)
	{
		super("fingerprint");
		_hashFunction = hashFunction;
		_fingerprint = fingerprint;
	}

	public String getHashFunction()
	{
		return _hashFunction;
	}

	/**
	 * The hash as upper-case hex pairs separated by colons.
	 */
	public String getFingerprint()
	{
		return _fingerprint;
	}

	public String getValue()
	{
		return _hashFunction + " " + _fingerprint;
	}

	static SDPFingerprintAttribute parseValue(String value)
	{
		// Limit 2 keeps everything after the hash function as one fingerprint, spaces included.
		String[] parts = value.trim().split(" +", 2);
		return new SDPFingerprintAttribute(parts[0], parts[1]);
	}
}
