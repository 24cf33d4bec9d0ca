/*
 * Reuses the XOR-PEER-ADDRESS decoding and then rewraps the result as this subclass with the same
 * transaction id. Because STUNMessage's getters compare exact classes, getXorRelayedAddress can
 * then find it.
 */
package fm.icelink;

/**
 * XOR-RELAYED-ADDRESS: the relay address of an allocation, encoded as XOR-PEER-ADDRESS is.
 */
public class STUNXorRelayedAddressAttribute extends STUNXorPeerAddressAttribute
{
	public STUNXorRelayedAddressAttribute(String ipAddress, int port, byte[] transactionId)
	{
		super(ipAddress, port, transactionId);
	}

	public static STUNXorRelayedAddressAttribute fromValueBytes(byte[] valueBytes, byte[] transactionId)
	{
		STUNXorPeerAddressAttribute attribute = STUNXorPeerAddressAttribute.fromValueBytes(valueBytes, transactionId);
		// A null from the parent decode is passed through unchanged.
		return attribute == null ? null : new STUNXorRelayedAddressAttribute(attribute.getIPAddress(), attribute.getPort(), transactionId);
	}

	@Override
	public String toString()
	{
		return "XOR-RELAYED-ADDRESS " + new TransportAddress(getIPAddress(), getPort());
	}
}
