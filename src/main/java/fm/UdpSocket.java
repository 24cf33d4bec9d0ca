package fm;

import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A UDP socket over java.net.
 */
public class UdpSocket
{
	private static ExecutorService _receivers = Executors.newCachedThreadPool(runnable ->
	{
		Thread thread = new Thread(runnable, "UdpSocket");
		thread.setDaemon(true);
		return thread;
	});

	private DatagramSocket _socket;
	private boolean _ipv6;
	private volatile boolean _isClosed;

	public UdpSocket(boolean ipv6) throws Exception
	{
		_ipv6 = ipv6;
		_socket = new DatagramSocket(null);
	}

	public boolean getIPv6()
	{
		return _ipv6;
	}

	public boolean getIsClosed()
	{
		return _isClosed;
	}

	public String getLocalIPAddress()
	{
		return _socket.getLocalAddress().getHostAddress();
	}

	public int getLocalPort()
	{
		return _socket.getLocalPort();
	}

	/**
	 * Binds to the address and port (0 for any port). A port that is taken sets addressInUse
	 * instead of throwing.
	 */
	public void bind(String ipAddress, int port, BooleanHolder addressInUse) throws Exception
	{
		try
		{
			_socket.bind(new InetSocketAddress(InetAddress.getByName(ipAddress), port));
			addressInUse.setValue(false);
		}
		catch (BindException ex)
		{
			addressInUse.setValue(true);
		}
	}

	public void send(byte[] buffer, String ipAddress, int port) throws Exception
	{
		_socket.send(new DatagramPacket(buffer, buffer.length, InetAddress.getByName(ipAddress), port));
	}

	/**
	 * Starts one receive. It always completes later, on another thread, through the args'
	 * OnSuccess or OnFailure and then OnComplete; so it returns false and leaves the holders
	 * null.
	 */
	public boolean receiveAsync(UdpReceiveArgs args, Holder<UdpReceiveSuccessArgs> successArgs, Holder<UdpReceiveFailureArgs> failureArgs, Holder<UdpReceiveCompleteArgs> completeArgs)
	{
		successArgs.setValue(null);
		failureArgs.setValue(null);
		completeArgs.setValue(null);
		_receivers.execute(() ->
		{
			try
			{
				DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
				_socket.receive(packet);
				byte[] buffer = Arrays.copyOf(packet.getData(), packet.getLength());
				if (args.getOnSuccess() != null)
				{
					args.getOnSuccess().invoke(new UdpReceiveSuccessArgs(args.getState(), this, buffer, packet.getAddress().getHostAddress(), packet.getPort()));
				}
			}
			catch (Exception ex)
			{
				if (args.getOnFailure() != null)
				{
					args.getOnFailure().invoke(new UdpReceiveFailureArgs(args.getState(), this, ex));
				}
			}
			if (args.getOnComplete() != null)
			{
				args.getOnComplete().invoke(new UdpReceiveCompleteArgs(args.getState(), this));
			}
		});
		return false;
	}

	public void close()
	{
		_isClosed = true;
		_socket.close();
	}
}
