package fm.icelink;

import fm.Global;
import fm.Log;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.tls.AlertDescription;
import org.bouncycastle.tls.DTLSClientProtocol;
import org.bouncycastle.tls.DTLSServerProtocol;
import org.bouncycastle.tls.DTLSTransport;
import org.bouncycastle.tls.DatagramTransport;
import org.bouncycastle.tls.ExporterLabel;
import org.bouncycastle.tls.HashAlgorithm;
import org.bouncycastle.tls.SRTPProtectionProfile;
import org.bouncycastle.tls.SignatureAlgorithm;
import org.bouncycastle.tls.SignatureAndHashAlgorithm;
import org.bouncycastle.tls.TlsContext;
import org.bouncycastle.tls.TlsCredentialedSigner;
import org.bouncycastle.tls.TlsFatalAlert;
import org.bouncycastle.tls.TlsUtils;
import org.bouncycastle.tls.crypto.TlsCertificate;
import org.bouncycastle.tls.crypto.TlsCryptoParameters;
import org.bouncycastle.tls.crypto.impl.bc.BcDefaultTlsCredentialedSigner;
import org.bouncycastle.tls.crypto.impl.bc.BcTlsCrypto;

/**
 * The datagram transport of a component's DTLS association (RFC 5764). Records the component
 * sorts out of what arrives (first byte 20 to 63, section 5.1.2) are queued here; records sent go
 * over the component's active pair. A thread of its own runs the client or the server side of the
 * handshake (ICEDtlsClient, ICEDtlsServer), which checks the peer's certificate against the
 * fingerprint from its SDP (RFC 5763, section 5) and, on an RTP stream, picks an SRTP profile
 * (use_srtp); the keying material exported then keys the component's Encryptor (section 4.2).
 * After the handshake the thread reads application data and hands it to the component.
 */
class ICEDtlsTransport implements DatagramTransport
{
	/**
	 * Fits a relayed datagram into the smallest IPv6 MTU.
	 */
	private static final int _sendLimit = 1200;
	/**
	 * Records longer than this are copied out only up to the caller's buffer length.
	 */
	private static final int _receiveLimit = 1500;
	/**
	 * At most this many records wait in the queue. processRecord drops any that arrive while it is
	 * full.
	 */
	private static final int _queueLength = 256;
	/**
	 * 20 seconds, in milliseconds, as getHandshakeTimeout returns it.
	 */
	private static final int _handshakeTimeout = 20000;

	// SRTP master key and salt lengths of every profile offered (RFC 5764, section 4.1.2; the
	// NULL profiles keep the key and salt that derive their authentication keys)
	private static final int _keyLength = 16;
	/**
	 * Both sides export key, key, salt, salt: 2 * (16 + 14) = 60 bytes in all.
	 */
	private static final int _saltLength = 14;

	private ICEComponent _component;
	/**
	 * One crypto instance serves both the certificate and the handshake, whichever side runs.
	 */
	private BcTlsCrypto _crypto = new BcTlsCrypto(new SecureRandom());
	private AsymmetricKeyParameter _privateKey;
	private org.bouncycastle.tls.Certificate _certificate;
	private int[] _cipherSuites;
	private org.bouncycastle.tls.ProtocolVersion[] _serverVersions;
	private org.bouncycastle.tls.ProtocolVersion[] _clientVersions;
	private int[] _profiles;
	private String _remoteFingerprint;
	private String _remoteFingerprintAlgorithm;

	private LinkedBlockingQueue<byte[]> _received = new LinkedBlockingQueue<byte[]>(_queueLength);
	/**
	 * Volatile because close runs on callers' threads while the handshake thread polls it.
	 */
	private volatile boolean _closed;
	/**
	 * Stays null until the handshake succeeds. sendApplicationData relies on that to refuse early
	 * sends.
	 */
	private volatile DTLSTransport _dtls;
	/**
	 * These three are written by handshake callbacks and read on the same thread once connect or
	 * accept returns.
	 */
	private byte[] _remoteCertificate;
	private byte[] _keyingMaterial;
	private int _profile;

	/**
	 * Takes the certificate's key and certificate as the credentials of either side, the suites
	 * (all when null) and versions to negotiate, and the SRTP modes to offer: those given, or both
	 * AES profiles when none is.
	 */
	public ICEDtlsTransport(ICEComponent component, Certificate certificate, CipherSuite[] cipherSuites, ProtocolVersion serverMinVersion, ProtocolVersion serverMaxVersion, ProtocolVersion clientVersion, EncryptionMode[] encryptionModes) throws Exception
	{
		_component = component;
		// The JCA private key passes through its encoded form to become a Bouncy Castle key
		// parameter.
		_privateKey = PrivateKeyFactory.createKey(certificate.getKeyPair().getPrivate().getEncoded());
		_certificate = new org.bouncycastle.tls.Certificate(new TlsCertificate[] { _crypto.createCertificate(certificate.getCertificate().getEncoded()) });
		// A null suite list means every CipherSuite value. getCipherSuites later keeps only those
		// the crypto supports.
		cipherSuites = (cipherSuites == null) ? CipherSuite.values() : cipherSuites;
		_cipherSuites = new int[cipherSuites.length];
		for (int i = 0; i < cipherSuites.length; i++)
		{
			_cipherSuites[i] = cipherSuites[i].getValue();
		}
		// The list runs from the highest version down to the lowest accepted.
		_serverVersions = serverMaxVersion.getValue().downTo(serverMinVersion.getValue());
		// The client offers everything from its version down to DTLS 1.0.
		_clientVersions = clientVersion.getValue().downTo(ProtocolVersion.DTLS10.getValue());
		if (encryptionModes == null || encryptionModes.length == 0)
		{
			encryptionModes = new EncryptionMode[] { EncryptionMode.Default, EncryptionMode.Aes128Weak };
		}
		_profiles = new int[0];
		for (EncryptionMode mode : encryptionModes)
		{
			// Null adds no profile. If every mode is Null, the array is left empty rather than
			// null, so complete still exports keying material.
			if (mode != EncryptionMode.Null)
			{
				// Growing by one keeps the caller's order, which is the order of preference.
				_profiles = Arrays.copyOf(_profiles, _profiles.length + 1);
				_profiles[_profiles.length - 1] = getProfile(mode);
			}
		}
	}

	/**
	 * Default, and any mode not listed, maps to AES128_CM_HMAC_SHA1_80.
	 */
	private static int getProfile(EncryptionMode mode)
	{
		switch (mode)
		{
			case Aes128Weak:
				return SRTPProtectionProfile.SRTP_AES128_CM_HMAC_SHA1_32;
			case NullStrong:
				return SRTPProtectionProfile.SRTP_NULL_HMAC_SHA1_80;
			case NullWeak:
				return SRTPProtectionProfile.SRTP_NULL_HMAC_SHA1_32;
			default:
				return SRTPProtectionProfile.SRTP_AES128_CM_HMAC_SHA1_80;
		}
	}

	/**
	 * This is the reverse of getProfile. A profile that none of the four modes maps to gives Null,
	 * for example the 0 that _profile holds when complete never ran.
	 */
	private static EncryptionMode getEncryptionMode(int profile)
	{
		for (EncryptionMode mode : new EncryptionMode[] { EncryptionMode.Default, EncryptionMode.Aes128Weak, EncryptionMode.NullStrong, EncryptionMode.NullWeak })
		{
			if (getProfile(mode) == profile)
			{
				return mode;
			}
		}
		return EncryptionMode.Null;
	}

	BcTlsCrypto getCrypto()
	{
		return _crypto;
	}

	int[] getCipherSuites()
	{
		return TlsUtils.getSupportedCipherSuites(_crypto, _cipherSuites);
	}

	org.bouncycastle.tls.ProtocolVersion[] getServerVersions()
	{
		return _serverVersions;
	}

	org.bouncycastle.tls.ProtocolVersion[] getClientVersions()
	{
		return _clientVersions;
	}

	int getHandshakeTimeout()
	{
		return _handshakeTimeout;
	}

	/**
	 * The SRTP profiles offered, in order of preference; null on an SCTP stream, whose
	 * association carries no SRTP (RFC 8261).
	 */
	int[] getProfiles()
	{
		return _profiles;
	}

	/**
	 * The certificate signing for either side: ECDSA with SHA-256 from DTLS 1.2 on.
	 */
	TlsCredentialedSigner getCredentials(TlsContext context)
	{
		// Before DTLS 1.2 there is no signature algorithm negotiation, so null leaves the choice
		// to the library.
		SignatureAndHashAlgorithm algorithm = TlsUtils.isTLSv12(context) ? SignatureAndHashAlgorithm.getInstance(HashAlgorithm.sha256, SignatureAlgorithm.ecdsa) : null;
		return new BcDefaultTlsCredentialedSigner(new TlsCryptoParameters(context), _crypto, _privateKey, _certificate, algorithm);
	}

	/**
	 * Accepts the peer's certificate only when the hash of its DER form is the fingerprint from
	 * the peer's SDP.
	 */
	void verifyCertificate(org.bouncycastle.tls.Certificate certificate) throws IOException
	{
		// Without a fingerprint from the SDP, no certificate is accepted.
		if (certificate == null || certificate.isEmpty() || _remoteFingerprint == null || _remoteFingerprintAlgorithm == null)
		{
			throw new TlsFatalAlert(AlertDescription.bad_certificate);
		}
		// Only the first certificate in the chain, the peer's own, is hashed.
		byte[] der = certificate.getCertificateAt(0).getEncoded();
		StringBuilder fingerprint = new StringBuilder();
		try
		{
			// The SDP algorithm name is upper-cased to match JCA digest names, for example
			// "sha-256" becomes "SHA-256". An unknown name ends in bad_certificate.
			for (byte b : MessageDigest.getInstance(_remoteFingerprintAlgorithm.toUpperCase()).digest(der))
			{
				// This builds colon-separated upper-case hex, for example the bytes 0x0A 0xFF give
				// "0A:FF".
				fingerprint.append(fingerprint.length() > 0 ? ":" : "").append(String.format("%02X", b & 0xFF));
			}
		}
		catch (Exception ex)
		{
			throw new TlsFatalAlert(AlertDescription.bad_certificate, ex);
		}
		if (!fingerprint.toString().equalsIgnoreCase(_remoteFingerprint))
		{
			throw new TlsFatalAlert(AlertDescription.bad_certificate, "Certificate does not match the fingerprint " + _remoteFingerprint + ".");
		}
		// The certificate is kept only after it matched, and is handed on in processDtlsSuccess.
		_remoteCertificate = der;
	}

	/**
	 * Keeps the profile picked and exports the SRTP keying material while the master secret is
	 * still there: client key, server key, client salt, server salt.
	 */
	void complete(TlsContext context, int profile)
	{
		_profile = profile;
		// This is null on an SCTP stream, so no SRTP keys are exported there.
		if (_profiles != null)
		{
			// 60 bytes under the DTLS-SRTP exporter label, with no context value.
			_keyingMaterial = context.exportKeyingMaterial(ExporterLabel.dtls_srtp, null, 2 * (_keyLength + _saltLength));
		}
	}

	/**
	 * Runs the handshake on a new thread, as the client (the active side) or the server.
	 */
	public void start(final boolean client, String remoteFingerprint, String remoteFingerprintAlgorithm, final StreamProtocol protocol)
	{
		_remoteFingerprint = remoteFingerprint;
		_remoteFingerprintAlgorithm = remoteFingerprintAlgorithm;
		// This has to happen before the thread starts, because the handshake reads getProfiles.
		if (Global.equals(protocol, StreamProtocol.Sctp))
		{
			_profiles = null;
		}
		// A daemon thread does not keep the JVM alive while waiting for records.
		Thread thread = new Thread(() -> run(client, protocol), "ICEDtlsTransport");
		thread.setDaemon(true);
		thread.start();
	}

	private void run(boolean client, StreamProtocol protocol)
	{
		try
		{
			// This blocks until the handshake succeeds, fails or times out, reading records
			// through receive.
			_dtls = client ? new DTLSClientProtocol().connect(new ICEDtlsClient(this), this) : new DTLSServerProtocol().accept(new ICEDtlsServer(this), this);
		}
		catch (Exception ex)
		{
			// A failed handshake is reported once, and no reading follows.
			_component.processDtlsFailure(ex);
			return;
		}
		EncryptionMode mode = getEncryptionMode(_profile);
		byte[] m = _keyingMaterial;
		Encryptor encryptor = null;
		// The material is null on SCTP, and then no Encryptor is made.
		if (m != null)
		{
			// The layout is client key 0..15, server key 16..31, client salt 32..45, server salt
			// 46..59.
			byte[] clientKey = Arrays.copyOfRange(m, 0, _keyLength);
			byte[] serverKey = Arrays.copyOfRange(m, _keyLength, 2 * _keyLength);
			byte[] clientSalt = Arrays.copyOfRange(m, 2 * _keyLength, 2 * _keyLength + _saltLength);
			byte[] serverSalt = Arrays.copyOfRange(m, 2 * _keyLength + _saltLength, m.length);
			// Encryptor takes the local key and salt first and the remote ones second, so the
			// server swaps them.
			encryptor = client ? new Encryptor(protocol, mode, clientKey, clientSalt, serverKey, serverSalt) : new Encryptor(protocol, mode, serverKey, serverSalt, clientKey, clientSalt);
		}
		// Success is reported before any application data is handed on.
		_component.processDtlsSuccess(encryptor, mode, _remoteCertificate);
		try
		{
			byte[] buffer = new byte[_dtls.getReceiveLimit()];
			while (!_closed)
			{
				// The one-second wait lets the loop notice _closed even when nothing arrives.
				int length = _dtls.receive(buffer, 0, buffer.length, 1000);
				// -1 means the wait ran out, and the loop goes on.
				if (length >= 0)
				{
					// The data is copied because the buffer is reused for the next record.
					_component.processDtlsApplicationData(Arrays.copyOf(buffer, length));
				}
			}
		}
		catch (Exception ex)
		{
			// Any exception ends the reading, including the one receive throws after close.
			Log.debug("DTLS association ended.", ex);
		}
	}

	/**
	 * Sends application data over the association once the handshake is done.
	 */
	void sendApplicationData(byte[] data) throws IOException
	{
		// The volatile field is read once, so the null check and the send see the same transport.
		DTLSTransport dtls = _dtls;
		if (dtls == null)
		{
			throw new IOException("The DTLS handshake is not done.");
		}
		dtls.send(data, 0, data.length);
	}

	/**
	 * Queues a record that arrived; a full queue drops it, as the network may.
	 */
	void processRecord(byte[] record)
	{
		// offer never blocks the caller. A record arriving while the queue is full is lost.
		_received.offer(record);
	}

	/**
	 * Ends the association, with a close_notify alert when notify is set.
	 */
	void close(boolean notify)
	{
		DTLSTransport dtls = _dtls;
		// close_notify goes out only after a finished handshake and only on the first close.
		if (notify && dtls != null && !_closed)
		{
			try
			{
				dtls.close();
			}
			catch (IOException ex)
			{
				Log.debug("Could not close DTLS association.", ex);
			}
		}
		// The transport is marked closed even when no alert was sent.
		close();
	}

	// DatagramTransport

	public int getReceiveLimit()
	{
		return _receiveLimit;
	}

	public int getSendLimit()
	{
		return _sendLimit;
	}

	/**
	 * Waits for a record; -1 when none came in time. Throws once closed, which ends the handshake
	 * or the reading.
	 */
	public int receive(byte[] buf, int off, int len, int waitMillis) throws IOException
	{
		byte[] record = null;
		try
		{
			// Once closed, the method does not wait at all.
			record = _closed ? null : _received.poll(waitMillis, TimeUnit.MILLISECONDS);
		}
		catch (InterruptedException ex)
		{
			// The interrupt is restored and treated as a timeout (-1) unless the transport is
			// closed.
			Thread.currentThread().interrupt();
		}
		// Checked again after the wait, so a close during the wait throws instead of returning -1.
		if (_closed)
		{
			throw new IOException("DTLS transport is closed.");
		}
		if (record == null)
		{
			return -1;
		}
		// At most len bytes are copied, but the full record length is returned.
		System.arraycopy(record, 0, buf, off, Math.min(len, record.length));
		return record.length;
	}

	public void send(byte[] buf, int off, int len) throws IOException
	{
		if (_closed)
		{
			throw new IOException("DTLS transport is closed.");
		}
		try
		{
			// The slice is copied because the caller may reuse buf after send returns.
			_component.sendRaw(Arrays.copyOfRange(buf, off, off + len));
		}
		catch (Exception ex)
		{
			// Any failure of the component's send surfaces as the IOException the interface
			// allows.
			throw new IOException(ex);
		}
	}

	public void close()
	{
		_closed = true;
		// The empty record wakes a receive blocked in poll, which then sees _closed and throws.
		_received.offer(new byte[0]);
	}
}
