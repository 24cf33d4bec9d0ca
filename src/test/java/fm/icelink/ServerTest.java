/*
 * Runs a real Server on a loopback port for each test and talks to it through two plain UDP
 * sockets. The client socket plays the TURN client, and the peer socket plays the remote party
 * reached through the relay. exchange sends one STUN message and parses the single reply.
 * exchangeSigned adds alice's long-term credentials, integrity and fingerprint first, and allocate
 * and bindChannel build on it. Permissions, channels and refreshes act on the client's allocation,
 * so those tests allocate first. The last test uses virtual adapters instead of sockets.
 */
package fm.icelink;

import static org.junit.jupiter.api.Assertions.*;

import fm.UdpReceiveArgs;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Drives Server over loopback as a TURN client and a peer would.
 */
public class ServerTest
{
	private Server server;
	private DatagramSocket client;
	private DatagramSocket peer;

	@BeforeEach
	public void start() throws Exception
	{
		server = new Server();
		// Only the username alice gets a result carrying the password secret. Any other name gets
		// null.
		server.enableRelay(e -> "alice".equals(e.getUsername()) ? new RelayAuthenticateResult("secret") : null);
		// Port 0 lets the system choose a free port, which tests read back through getLocalPort.
		server.start("127.0.0.1", 0);
		client = socket();
		peer = socket();
	}

	@AfterEach
	public void stop()
	{
		server.stop();
		client.close();
		peer.close();
	}

	private static DatagramSocket socket() throws Exception
	{
		DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		// The two-second timeout makes a missing reply fail the test instead of hanging it.
		socket.setSoTimeout(2000);
		return socket;
	}

	private static void send(DatagramSocket socket, byte[] bytes, int port) throws Exception
	{
		socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getByName("127.0.0.1"), port));
	}

	private static byte[] receive(DatagramSocket socket) throws Exception
	{
		DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
		socket.receive(packet);
		// The 2048-byte buffer is trimmed to the datagram's real length.
		return Arrays.copyOf(packet.getData(), packet.getLength());
	}

	private STUNMessage exchange(STUNMessage request) throws Exception
	{
		send(client, request.getBytes(), server.getLocalPort());
		// Exactly one reply datagram is expected per request. A second datagram would be read by
		// the next exchange.
		return STUNMessage.parseBytes(receive(client));
	}

	/**
	 * Signs a request with alice's credentials and the given password.
	 */
	private STUNMessage exchangeSigned(STUNMessage request, String password) throws Exception
	{
		request.setUsername(new STUNUsernameAttribute("alice"));
		request.setRealm(new STUNRealmAttribute(server.getRealm()));
		// The integrity key is the STUN long-term key derived from username, realm and password.
		// Passing a wrong password here produces a key the server will not match.
		request.setMessageIntegrity(new STUNMessageIntegrityAttribute(STUN.createLongTermKey("alice", server.getRealm(), password)));
		request.setFingerprint(new STUNFingerprintAttribute());
		return exchange(request);
	}

	private STUNMessage allocate(String password) throws Exception
	{
		STUNAllocateRequest request = new STUNAllocateRequest();
		request.setRequestedTransport(new STUNRequestedTransportAttribute(STUNRequestedTransportAttribute.getUdpProtocol()));
		return exchangeSigned(request, password);
	}

	private STUNMessage bindChannel(int channelNumber) throws Exception
	{
		STUNChannelBindRequest request = new STUNChannelBindRequest();
		request.setChannelNumber(new STUNChannelNumberAttribute(channelNumber));
		// The XOR address encoding is keyed to this request's transaction id, so the attribute
		// must be built from the same request it is sent in.
		request.setXorPeerAddress(new STUNXorPeerAddressAttribute("127.0.0.1", peer.getLocalPort(), request.getTransactionId()));
		return exchangeSigned(request, "secret");
	}

	private void assertNothingArrives(DatagramSocket socket) throws Exception
	{
		// The timeout is shortened so the expected silence costs only 300 ms. It is restored
		// afterward for later receives.
		socket.setSoTimeout(300);
		assertThrows(SocketTimeoutException.class, () -> receive(socket));
		socket.setSoTimeout(2000);
	}

	@Test
	public void bindingRequestGetsTheClientsAddress() throws Exception
	{
		STUNMessage response = exchange(new STUNBindingRequest());
		assertTrue(response instanceof STUNBindingResponse);
		assertEquals("127.0.0.1", response.getXorMappedAddress().getIPAddress());
		assertEquals(client.getLocalPort(), response.getXorMappedAddress().getPort());
	}

	@Test
	public void malformedPacketsAreDroppedAndTheServerGoesOn() throws Exception
	{
		STUNBindingRequest request = new STUNBindingRequest();
		request.setFingerprint(new STUNFingerprintAttribute());
		byte[] badFingerprint = request.getBytes();
		// The fingerprint is the last attribute, so flipping the last byte breaks its checksum.
		badFingerprint[badFingerprint.length - 1] ^= 1;
		send(client, badFingerprint, server.getLocalPort());
		send(client, "garbage!".getBytes(StandardCharsets.US_ASCII), server.getLocalPort());
		// This datagram is shaped like a channel-data header, but its length field claims more
		// bytes than the two that follow. No allocation exists at this point.
		send(client, new byte[] { 0x40, 0x01, 0x00, 0x64, 1, 2 }, server.getLocalPort());
		assertNothingArrives(client);
		// A normal request still gets an answer, which shows the bad datagrams did not stop the
		// server.
		assertTrue(exchange(new STUNBindingRequest()) instanceof STUNBindingResponse);
	}

	@Test
	public void allocateAsksForCredentialsThenGivesARelayedAddress() throws Exception
	{
		STUNAllocateRequest request = new STUNAllocateRequest();
		request.setRequestedTransport(new STUNRequestedTransportAttribute(STUNRequestedTransportAttribute.getUdpProtocol()));
		// The first unsigned allocate must be challenged with 401, carrying the realm and a nonce.
		STUNMessage challenge = exchange(request);
		assertEquals(401, challenge.getErrorCode().getCode());
		assertEquals(server.getRealm(), challenge.getRealm().getValue());
		assertNotNull(challenge.getNonce());

		STUNMessage response = allocate("secret");
		assertEquals(STUNMessageType.SuccessResponse, response.getMessageType());
		assertTrue(response.getMessageIntegrity().isValid(STUN.createLongTermKey("alice", server.getRealm(), "secret")));
		assertEquals("127.0.0.1", response.getXorRelayedAddress().getIPAddress());
		// The server grants a 600 second lifetime, and exactly one allocation now exists.
		assertEquals(600, response.getLifetime().getLifetime());
		assertEquals(1, server.getRelayAllocationCount());

		// a second allocation from the same client address is a mismatch
		assertEquals(437, allocate("secret").getErrorCode().getCode());
	}

	@Test
	public void allocateWhenEveryRelayPortIsTakenGetsAnError() throws Exception
	{
		try (DatagramSocket taken = socket())
		{
			// The range is narrowed to the single port already held by the open socket, so the
			// relay cannot bind. Allocation must then fail with 500 and leave the count at zero.
			server.setRelayPortMin(taken.getLocalPort());
			server.setRelayPortMax(taken.getLocalPort());
			assertEquals(500, allocate("secret").getErrorCode().getCode());
			assertEquals(0, server.getRelayAllocationCount());
		}
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception
	{
		// The key derived from the wrong password does not match, so the reply is 401 and no
		// allocation is made.
		assertEquals(401, allocate("wrong").getErrorCode().getCode());
		assertEquals(0, server.getRelayAllocationCount());
	}

	@Test
	public void sendIndicationNeedsAPermissionAndDataComesBackAsDataIndication() throws Exception
	{
		int relayPort = allocate("secret").getXorRelayedAddress().getPort();

		STUNSendIndication indication = new STUNSendIndication();
		indication.setXorPeerAddress(new STUNXorPeerAddressAttribute("127.0.0.1", peer.getLocalPort(), indication.getTransactionId()));
		indication.setData(new STUNDataAttribute("hello".getBytes(StandardCharsets.UTF_8)));
		send(client, indication.getBytes(), server.getLocalPort());
		// Without a permission for the peer, the server must not forward the data.
		assertNothingArrives(peer);

		STUNCreatePermissionRequest permission = new STUNCreatePermissionRequest();
		permission.setXorPeerAddress(new STUNXorPeerAddressAttribute("127.0.0.1", peer.getLocalPort(), permission.getTransactionId()));
		assertEquals(STUNMessageType.SuccessResponse, exchangeSigned(permission, "secret").getMessageType());

		// The same indication bytes are sent again, now that the permission exists.
		send(client, indication.getBytes(), server.getLocalPort());
		DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
		peer.receive(packet);
		assertEquals("hello", new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
		// The data must leave from the relayed port, not from the server's listening port.
		assertEquals(relayPort, packet.getPort());

		send(peer, "world".getBytes(StandardCharsets.UTF_8), relayPort);
		// Data arriving from the peer comes back to the client wrapped in a data indication that
		// names the peer's port.
		STUNMessage data = STUNMessage.parseBytes(receive(client));
		assertTrue(data instanceof STUNDataIndication);
		assertEquals("world", new String(data.getData().getData(), StandardCharsets.UTF_8));
		assertEquals(peer.getLocalPort(), data.getXorPeerAddress().getPort());
	}

	@Test
	public void channelDataTravelsBothWaysOnABoundChannel() throws Exception
	{
		int relayPort = allocate("secret").getXorRelayedAddress().getPort();
		// 0x3FFF is below the TURN channel number range, which starts at 0x4000, so the bind gets
		// 400. 0x4001 is inside the range.
		assertEquals(400, bindChannel(0x3FFF).getErrorCode().getCode());
		assertEquals(STUNMessageType.SuccessResponse, bindChannel(0x4001).getMessageType());

		// The frame carries channel 0x4001, then length 3, then "abc" and one padding byte to
		// reach a four-byte boundary. Only the three data bytes reach the peer.
		send(client, new byte[] { 0x40, 0x01, 0x00, 0x03, 'a', 'b', 'c', 0 }, server.getLocalPort());
		assertArrayEquals("abc".getBytes(StandardCharsets.US_ASCII), receive(peer));

		send(peer, "xyz".getBytes(StandardCharsets.US_ASCII), relayPort);
		// Data going the other way comes back framed for the bound channel with no trailing
		// padding byte.
		assertArrayEquals(new byte[] { 0x40, 0x01, 0x00, 0x03, 'x', 'y', 'z' }, receive(client));
	}

	@Test
	public void refreshWithLifetimeZeroEndsTheAllocation() throws Exception
	{
		allocate("secret");
		STUNRefreshRequest refresh = new STUNRefreshRequest();
		// A lifetime of zero deletes the allocation. After that, a channel bind finds no
		// allocation and gets 437.
		refresh.setLifetime(new STUNLifetimeAttribute(0));
		STUNMessage response = exchangeSigned(refresh, "secret");
		assertEquals(STUNMessageType.SuccessResponse, response.getMessageType());
		assertEquals(0, response.getLifetime().getLifetime());
		assertEquals(0, server.getRelayAllocationCount());
		assertEquals(437, bindChannel(0x4001).getErrorCode().getCode());
	}

	@Test
	public void cancelledRequestGetsAnErrorUntilTheHandlerIsRemoved() throws Exception
	{
		// The handler cancels only events of type BeforeBinding, and a cancelled binding request
		// is answered with 500. The returned handle is what removeRequestReceived needs.
		fm.SingleAction<ServerEventArgs> cancel = server.addRequestReceived(e -> e.setCancelled(e.getEventType() == EventType.BeforeBinding));
		assertEquals(500, exchange(new STUNBindingRequest()).getErrorCode().getCode());
		server.removeRequestReceived(cancel);
		assertTrue(exchange(new STUNBindingRequest()) instanceof STUNBindingResponse);
	}

	@Test
	public void serverOnAVirtualAdapterAnswersAVirtualClient() throws Exception
	{
		Server virtualServer = new Server();
		virtualServer.setVirtualAdapter(new VirtualAdapter("127.0.0.10"));
		// This server and its client run on virtual adapters, each with its own address.
		virtualServer.start("127.0.0.10", 3478);
		VirtualUdpSocket virtualClient = new VirtualUdpSocket(new VirtualAdapter("127.0.0.11"));
		try
		{
			virtualClient.bind("127.0.0.11", 0);
			LinkedBlockingQueue<byte[]> received = new LinkedBlockingQueue<byte[]>();
			UdpReceiveArgs args = new UdpReceiveArgs(null);
			args.setOnSuccess(e -> received.add(e.getBuffer()));
			// Receiving is armed before the request is sent, so the reply has a handler waiting.
			virtualClient.receiveAsync(args);
			virtualClient.send(new STUNBindingRequest().getBytes(), "127.0.0.10", 3478);

			STUNMessage response = STUNMessage.parseBytes(received.poll(2, TimeUnit.SECONDS));
			// The mapped address must be the client's virtual address and port.
			assertEquals("127.0.0.11", response.getXorMappedAddress().getIPAddress());
			assertEquals(virtualClient.getLocalPort(), response.getXorMappedAddress().getPort());
		}
		finally
		{
			virtualClient.close();
			virtualServer.stop();
		}
	}
}
