package fm.icelink;

import java.io.IOException;
import java.util.Hashtable;

import org.bouncycastle.tls.AlertDescription;
import org.bouncycastle.tls.Certificate;
import org.bouncycastle.tls.CertificateRequest;
import org.bouncycastle.tls.ClientCertificateType;
import org.bouncycastle.tls.DefaultTlsServer;
import org.bouncycastle.tls.TlsCredentialedSigner;
import org.bouncycastle.tls.TlsExtensionsUtils;
import org.bouncycastle.tls.TlsFatalAlert;
import org.bouncycastle.tls.TlsSRTPUtils;
import org.bouncycastle.tls.TlsUtils;
import org.bouncycastle.tls.UseSRTPData;
import org.bouncycastle.util.Arrays;

/**
 * The DTLS server of a component, its passive side (RFC 5763, section 5): negotiates within the
 * versions and suites of its transport, signs with the component's certificate, asks for the
 * client's certificate and takes it only when it matches the fingerprint from the peer's SDP. It
 * picks the first of its SRTP profiles the client offers (RFC 5764, section 4.1.1), and fails a
 * client that offers none, unless the stream is SCTP and needs no profile.
 */
class ICEDtlsServer extends DefaultTlsServer
{
	private ICEDtlsTransport _transport;
	/**
	 * Zero means no profile was chosen, and getServerExtensions depends on that.
	 */
	private int _profile;

	public ICEDtlsServer(ICEDtlsTransport transport)
	{
		super(transport.getCrypto());
		_transport = transport;
	}

	protected org.bouncycastle.tls.ProtocolVersion[] getSupportedVersions()
	{
		return _transport.getServerVersions();
	}

	protected int[] getSupportedCipherSuites()
	{
		return _transport.getCipherSuites();
	}

	public int getHandshakeTimeoutMillis()
	{
		return _transport.getHandshakeTimeout();
	}

	protected TlsCredentialedSigner getECDSASignerCredentials()
	{
		return _transport.getCredentials(context);
	}

	public CertificateRequest getCertificateRequest()
	{
		// This accepts ECDSA or RSA client certificates. Signature algorithms are listed only for
		// DTLS 1.2, since earlier versions carry none in the request.
		return new CertificateRequest(new short[] { ClientCertificateType.ecdsa_sign, ClientCertificateType.rsa_sign }, TlsUtils.isTLSv12(context) ? TlsUtils.getDefaultSupportedSignatureAlgorithms(context) : null, null);
	}

	public void notifyClientCertificate(Certificate clientCertificate) throws IOException
	{
		// Both sides authenticate, so a client certificate that does not match the SDP fingerprint
		// fails the handshake.
		_transport.verifyCertificate(clientCertificate);
	}

	public void processClientExtensions(Hashtable clientExtensions) throws IOException
	{
		super.processClientExtensions(clientExtensions);
		if (_transport.getProfiles() == null)
		{
			return;
		}
		UseSRTPData useSRTP = TlsSRTPUtils.getUseSRTPExtension(clientExtensions);
		// Our order wins. If ours is [A, B] and the client offers [B, A], A is chosen.
		for (int profile : _transport.getProfiles())
		{
			// A client with no use_srtp extension matches nothing and falls through to the alert.
			if (useSRTP != null && Arrays.contains(useSRTP.getProtectionProfiles(), profile))
			{
				_profile = profile;
				return;
			}
		}
		throw new TlsFatalAlert(AlertDescription.handshake_failure, "The client offered no SRTP profile in common.");
	}

	public Hashtable getServerExtensions() throws IOException
	{
		Hashtable extensions = TlsExtensionsUtils.ensureExtensionsInitialised(super.getServerExtensions());
		// use_srtp is echoed only when a profile was picked. Without configured profiles, for
		// example on SCTP, the reply carries none.
		if (_profile != 0)
		{
			TlsSRTPUtils.addUseSRTPExtension(extensions, new UseSRTPData(new int[] { _profile }, null));
		}
		return extensions;
	}

	public void notifyHandshakeComplete() throws IOException
	{
		super.notifyHandshakeComplete();
		// The profile is 0 when the transport has no profiles.
		_transport.complete(context, _profile);
	}
}
