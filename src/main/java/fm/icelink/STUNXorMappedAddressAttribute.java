/*
 * Decodes through STUNXorPeerAddressAttribute and then rebuilds the result as this subclass with
 * the same transaction id. Because STUNMessage looks attributes up by exact class, this makes the
 * result reachable through getXorMappedAddress.
 */
package fm.icelink;

/**
 * XOR-MAPPED-ADDRESS: the client's address as the server saw it, encoded as XOR-PEER-ADDRESS is.
 */
public class STUNXorMappedAddressAttribute extends STUNXorPeerAddressAttribute
{
	public STUNXorMappedAddressAttribute(String ipAddress, int port, byte[] transactionId)
	{
		super(ipAddress, port, transactionId);
	}

	public static STUNXorMappedAddressAttribute fromValueBytes(byte[] valueBytes, byte[] transactionId)
	{
		STUNXorPeerAddressAttribute attribute = STUNXorPeerAddressAttribute.fromValueBytes(valueBytes, transactionId);
		// A null from the parent decode is passed through unchanged.
		return attribute == null ? null : new STUNXorMappedAddressAttribute(attribute.getIPAddress(), attribute.getPort(), transactionId);
	}

	@Override
	public String toString()
	{
		return "XOR-MAPPED-ADDRESS " + new TransportAddress(getIPAddress(), getPort());
	}
}
