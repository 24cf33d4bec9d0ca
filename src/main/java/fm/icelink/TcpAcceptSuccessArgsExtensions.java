package fm.icelink;

import fm.TcpAcceptSuccessArgs;

/**
 * The virtual connection that a TCP accept took, where it was a VirtualTcpSocket's.
 */
public class TcpAcceptSuccessArgsExtensions
{
	/**
	 * The key under which the accepted virtual connection is kept in the args' dynamic values.
	 */
	static final String VirtualAcceptSocketKey = "fm.icelink.VirtualTcpAcceptSocket";

	public static VirtualTcpSocket getVirtualAcceptSocket(TcpAcceptSuccessArgs e)
	{
		return (VirtualTcpSocket)e.getDynamicValue(VirtualAcceptSocketKey);
	}
}
