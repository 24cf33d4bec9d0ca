package fm.icelink;

import fm.TcpAcceptCompleteArgs;

/**
 * The virtual socket that a TCP accept's args came from, where they came from a
 * VirtualTcpSocket rather than a TcpSocket.
 */
public class TcpOutputArgsExtensions
{
	/**
	 * VirtualTcpSocket.close stores itself under this key on the complete args it raises.
	 */
	static final String VirtualSocketKey = "fm.icelink.VirtualTcpSocket";

	public static VirtualTcpSocket getVirtualSocket(TcpAcceptCompleteArgs e)
	{
		return (VirtualTcpSocket)e.getDynamicValue(VirtualSocketKey);
	}
}
