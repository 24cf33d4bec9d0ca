/*
 * Brings up two links whose audio streams offer DTLS, then checks the SDP fingerprint, the
 * exchanged certificates and RTP in both directions. A second test forges the fingerprint in
 * either the offer or the answer and expects both links to go down. dtlsLink builds each link
 * through LinkTest's helpers with a certificate of its own. The tampering test does the
 * offer/answer exchange by hand instead of calling LinkTest.connect, so it can rewrite the SDP
 * between create and accept.
 */
package fm.icelink;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Links whose streams offer DTLS-SRTP (RFC 5763, RFC 5764) and no SDES modes.
 */
public class DtlsLinkTest
{
	private static Link dtlsLink(Certificate certificate) throws Exception
	{
		// No modes are passed, so the stream's encryption mode array is empty.
		Stream stream = LinkTest.audioStream();
		stream.setOfferDtls(true);
		Link link = LinkTest.createLink(stream, null);
		// Set after initialize has completed and before any offer is created.
		link.setDtlsCertificate(certificate);
		return link;
	}

	private static void assertCarries(Link from, Link to, byte marker) throws Exception
	{
		LinkedBlockingQueue<byte[]> received = new LinkedBlockingQueue<byte[]>();
		// Registered before sending, so the packet cannot arrive unobserved.
		to.addOnReceiveRTP(e -> received.add(e.getPacket().getPayload()));
		Stream stream = from.getStreams()[0];
		// The first byte differs per direction, so each check matches only its own packet even
		// though earlier handlers stay registered.
		assertTrue(from.sendRTP(stream, stream.getFormats()[0], new RTPPacket(new byte[] { marker, 2, 3 })) > 0);
		assertArrayEquals(new byte[] { marker, 2, 3 }, received.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void linksComeUpOverDtlsAndCarryRtpBothWays() throws Exception
	{
		Certificate certificateA = Certificate.generateCertificate(), certificateB = Certificate.generateCertificate();
		Link a = dtlsLink(certificateA), b = dtlsLink(certificateB);
		CountDownLatch up = LinkTest.upLatch(a, b);
		LinkTest.connect(a, b, new LinkedBlockingQueue<Boolean>());
		assertTrue(up.await(20, TimeUnit.SECONDS));
		// The offer's SDP must carry a's own certificate fingerprint in its sha-256 form.
		assertTrue(a.getLocalOfferAnswer().getSdpMessage().contains("a=fingerprint:sha-256 " + certificateA.toX509().getSha256FingerprintString()));
		// Each side keeps the peer certificate's encoded bytes once the handshake is done.
		assertArrayEquals(certificateB.getCertificate().getEncoded(), a.getRemoteDtlsCertificate());
		assertArrayEquals(certificateA.getCertificate().getEncoded(), b.getRemoteDtlsCertificate());
		// each side writes with its own half of the exported keys and reads with the other's
		assertCarries(a, b, (byte)1);
		assertCarries(b, a, (byte)2);
		a.close();
		b.close();
	}

	/**
	 * The answerer is the DTLS client: a wrong fingerprint in the offer fails its check of the
	 * server's certificate, one in the answer fails the server's check of the client's.
	 */
	@ParameterizedTest
	@ValueSource(booleans = { true, false })
	public void fingerprintNotMatchingTheCertificateTakesBothLinksDown(boolean tamperOffer) throws Exception
	{
		Certificate certificateA = Certificate.generateCertificate(), certificateB = Certificate.generateCertificate();
		String genuine = (tamperOffer ? certificateA : certificateB).toX509().getSha256FingerprintString();
		String forged = Certificate.generateCertificate().toX509().getSha256FingerprintString();
		Link a = dtlsLink(certificateA), b = dtlsLink(certificateB);
		// up stays at 2 if neither link comes up; down needs both links to go down.
		CountDownLatch up = LinkTest.upLatch(a, b), down = new CountDownLatch(2);
		a.addOnDown(e -> down.countDown());
		b.addOnDown(e -> down.countDown());
		// Candidates are relayed directly, as in LinkTest.connect.
		a.addOnCandidate(e -> run(() -> b.addRemoteCandidate(e.getCandidate())));
		b.addOnCandidate(e -> run(() -> a.addRemoteCandidate(e.getCandidate())));
		CreateArgs offer = new CreateArgs();
		offer.setOnSuccess(o -> run(() ->
		{
			OfferAnswer offerAnswer = o.getOfferAnswer();
			if (tamperOffer)
			{
				// The offer b accepts carries the forged fingerprint in place of a's.
				offerAnswer.setSdpMessage(offerAnswer.getSdpMessage().replace(genuine, forged));
			}
			AcceptArgs accept = new AcceptArgs(offerAnswer);
			accept.setOnSuccess(s -> run(() ->
			{
				CreateArgs answer = new CreateArgs();
				answer.setOnSuccess(r -> run(() ->
				{
					OfferAnswer answerOfferAnswer = r.getOfferAnswer();
					if (!tamperOffer)
					{
						// The answer a accepts carries the forged fingerprint in place of b's.
						answerOfferAnswer.setSdpMessage(answerOfferAnswer.getSdpMessage().replace(genuine, forged));
					}
					a.accept(new AcceptArgs(answerOfferAnswer));
				}));
				b.createAnswer(answer);
			}));
			b.accept(accept);
		}));
		a.createOffer(offer);
		assertTrue(down.await(30, TimeUnit.SECONDS));
		// Neither link ever raised up.
		assertEquals(2, up.getCount());
		// A link whose check failed keeps no peer certificate.
		assertNull(a.getRemoteDtlsCertificate());
		assertNull(b.getRemoteDtlsCertificate());
	}

	/**
	 * Rethrows a step's checked exception as RuntimeException, so the step can run inside a
	 * callback lambda.
	 */
	private static void run(LinkTest.Step step)
	{
		try
		{
			step.run();
		}
		catch (Exception ex)
		{
			throw new RuntimeException(ex);
		}
	}
}
