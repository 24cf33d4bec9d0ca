package fm.icelink;

import fm.Dynamic;
import fm.UdpReceiveCompleteArgs;
import fm.UdpReceiveSuccessArgs;

/**
 * The virtual socket that a receive's args came from, where they came from a VirtualUdpSocket
 * rather than a UdpSocket.
 */
public class VirtualUdpSocketExtensions
{
	/**
	 * Private, so the key is set only through setVirtualSocket, which is visible to this package
	 * alone.
	 */
	private static final String VirtualSocketKey = "fm.icelink.VirtualUdpSocket";

	static void setVirtualSocket(Dynamic args, VirtualUdpSocket socket)
	{
		args.setDynamicValue(VirtualSocketKey, socket);
	}

	/**
	 * Null when no socket was stored under the key.
	 */
	public static VirtualUdpSocket getVirtualSocket(UdpReceiveSuccessArgs e)
	{
		return (VirtualUdpSocket)e.getDynamicValue(VirtualSocketKey);
	}

	/**
	 * Lets an OnComplete handler find the socket to start its next receive on.
	 */
	public static VirtualUdpSocket getVirtualSocket(UdpReceiveCompleteArgs e)
	{
		return (VirtualUdpSocket)e.getDynamicValue(VirtualSocketKey);
	}
}
