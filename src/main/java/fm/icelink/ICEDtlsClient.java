package fm.icelink;

import java.io.IOException;
import java.util.Hashtable;

import org.bouncycastle.tls.AlertDescription;
import org.bouncycastle.tls.CertificateRequest;
import org.bouncycastle.tls.DefaultTlsClient;
import org.bouncycastle.tls.TlsAuthentication;
import org.bouncycastle.tls.TlsCredentials;
import org.bouncycastle.tls.TlsExtensionsUtils;
import org.bouncycastle.tls.TlsFatalAlert;
import org.bouncycastle.tls.TlsSRTPUtils;
import org.bouncycastle.tls.TlsServerCertificate;
import org.bouncycastle.tls.UseSRTPData;
import org.bouncycastle.util.Arrays;

/**
 * The DTLS client of a component, its active side (RFC 5763, section 5): offers the versions,
 * suites and SRTP profiles of its transport, signs with the component's certificate and takes
 * only a server certificate that matches the fingerprint from the peer's SDP. The server must
 * pick one of the profiles offered (RFC 5764, section 4.1.1), if any were.
 */
class ICEDtlsClient extends DefaultTlsClient
{
	private ICEDtlsTransport _transport;
	/**
	 * This stays 0 when the transport has no profiles, and complete then receives 0.
	 */
	private int _profile;

	public ICEDtlsClient(ICEDtlsTransport transport)
	{
		super(transport.getCrypto());
		_transport = transport;
	}

	protected org.bouncycastle.tls.ProtocolVersion[] getSupportedVersions()
	{
		return _transport.getClientVersions();
	}

	protected int[] getSupportedCipherSuites()
	{
		return _transport.getCipherSuites();
	}

	public int getHandshakeTimeoutMillis()
	{
		return _transport.getHandshakeTimeout();
	}

	public Hashtable getClientExtensions() throws IOException
	{
		// This guarantees a table even when the base returns none, so the SRTP extension can be
		// added.
		Hashtable extensions = TlsExtensionsUtils.ensureExtensionsInitialised(super.getClientExtensions());
		// With no profiles configured, use_srtp is never offered.
		if (_transport.getProfiles() != null)
		{
			TlsSRTPUtils.addUseSRTPExtension(extensions, new UseSRTPData(_transport.getProfiles(), null));
		}
		return extensions;
	}

	public void processServerExtensions(Hashtable serverExtensions) throws IOException
	{
		super.processServerExtensions(serverExtensions);
		if (_transport.getProfiles() == null)
		{
			return;
		}
		UseSRTPData useSRTP = TlsSRTPUtils.getUseSRTPExtension(serverExtensions);
		// The server must echo exactly one of our profiles. A missing extension, a list of
		// several, or a profile we never offered fails the handshake.
		if (useSRTP == null || useSRTP.getProtectionProfiles().length != 1 || !Arrays.contains(_transport.getProfiles(), useSRTP.getProtectionProfiles()[0]))
		{
			throw new TlsFatalAlert(AlertDescription.illegal_parameter, "The server picked no SRTP profile offered.");
		}
		_profile = useSRTP.getProtectionProfiles()[0];
	}

	public TlsAuthentication getAuthentication()
	{
		return new TlsAuthentication()
		{
			public void notifyServerCertificate(TlsServerCertificate serverCertificate) throws IOException
			{
				// Any exception thrown here aborts the handshake before any keys are used.
				_transport.verifyCertificate(serverCertificate.getCertificate());
			}

			public TlsCredentials getClientCredentials(CertificateRequest certificateRequest)
			{
				// These credentials are returned for every request, so a server that asks always
				// gets the component's certificate.
				return _transport.getCredentials(context);
			}
		};
	}

	public void notifyHandshakeComplete() throws IOException
	{
		super.notifyHandshakeComplete();
		// Runs after the base step. The profile is 0 when none were configured.
		_transport.complete(context, _profile);
	}
}
