package fm.icelink;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * A self-signed certificate and its key for DTLS (RFC 5763): an EC P-256 key, signed with
 * SHA256withECDSA, valid for 30 days. Peers check it by the fingerprint in the SDP.
 */
public class Certificate
{
	/**
	 * Thirty days is 30 × 86,400,000 = 2,592,000,000 ms. This is above the int maximum of
	 * 2,147,483,647, so the 30L keeps the product in long.
	 */
	private static final long _validity = 30L * 24 * 60 * 60 * 1000;
	/**
	 * One day is 86,400,000 ms.
	 */
	private static final long _expiringWithin = 24L * 60 * 60 * 1000;
	private static final SecureRandom _random = new SecureRandom();

	private KeyPair _keyPair;
	private X509CertificateHolder _certificate;
	private boolean _autoRegenerate = true;

	private Certificate()
	{
	}

	/**
	 * Makes a new key pair and a certificate for it.
	 */
	public static Certificate generateCertificate() throws Exception
	{
		Certificate certificate = new Certificate();
		certificate.regenerate();
		return certificate;
	}

	/**
	 * Replaces the key pair and the certificate with new ones. Clones made before keep the old ones.
	 */
	public void regenerate() throws Exception
	{
		KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
		generator.initialize(new ECGenParameterSpec("secp256r1"), _random);
		KeyPair keyPair = generator.generateKeyPair();

		long now = System.currentTimeMillis();
		X500Name name = new X500Name("CN=fm.icelink");
		// The serial is a random 63-bit value plus one, so it lies in 1 to 2^63 and is always
		// positive. Issuer and subject are the same name because the certificate signs itself.
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, new BigInteger(63, _random).add(BigInteger.ONE), new Date(now), new Date(now + _validity), name, keyPair.getPublic());
		// Fields are assigned only after generation and signing return, so an exception there
		// leaves the previous key pair and certificate in place.
		_certificate = builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(keyPair.getPrivate()));
		_keyPair = keyPair;
	}

	/**
	 * A certificate with the same key pair, certificate and settings.
	 */
	public Certificate clone()
	{
		Certificate certificate = new Certificate();
		// The clone shares the same key pair and certificate objects. Regenerating either one
		// replaces only its own fields.
		certificate._keyPair = _keyPair;
		certificate._certificate = _certificate;
		certificate._autoRegenerate = _autoRegenerate;
		return certificate;
	}

	public KeyPair getKeyPair()
	{
		return _keyPair;
	}

	public X509CertificateHolder getCertificate()
	{
		return _certificate;
	}

	/**
	 * Whether the certificate runs out in less than a day.
	 */
	public boolean getIsExpiring()
	{
		// Also true once the certificate has already expired, since the difference is then
		// negative.
		return _certificate.getNotAfter().getTime() - System.currentTimeMillis() < _expiringWithin;
	}

	/**
	 * Whether an expiring certificate is replaced with a new one before use (true by default).
	 */
	public boolean getAutoRegenerate()
	{
		return _autoRegenerate;
	}

	public void setAutoRegenerate(boolean value)
	{
		_autoRegenerate = value;
	}

	/**
	 * The certificate in DER form.
	 */
	public X509Certificate toX509() throws Exception
	{
		return new X509Certificate(_certificate.getEncoded());
	}
}
