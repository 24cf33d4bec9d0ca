/*
 * Encodes and decodes a STUN peer-address attribute whose port and IP address bytes are XOR-masked
 * with the transaction id. fromValueBytes reads byte 1 as the address family, unmasks the port at
 * offset 2 and the 4- or 16-byte address at offset 4, then fills an instance through the private
 * constructor and setters. getValueBytes runs the same steps in reverse to serialize. The stored
 * transaction id must be the one used for masking, since both directions pass it to the xor
 * helpers.
 */
package fm.icelink;

import fm.BitAssistant;
import fm.ByteCollection;
import fm.Global;
import fm.IntegerExtensions;

public class STUNXorPeerAddressAttribute extends STUNAttribute
{
    public static STUNXorPeerAddressAttribute fromValueBytes(byte[] valueBytes, byte[] transactionId) {
        AddressType addressType = AddressType.Unknown;
        // Fewer than 4 bytes means the reserved byte, family and port are not all present, so null
        // is returned instead of an exception.
        if (valueBytes == null || valueBytes.length < 4) {
            return null;
        }
        if (valueBytes[1] == STUNAddressFamily.getIPv4()) {
            addressType = AddressType.IPv4;
        }
        else if (valueBytes[1] == STUNAddressFamily.getIPv6()) {
            addressType = AddressType.IPv6;
        }

        // Any family byte other than the IPv4 or IPv6 code yields null.
        if (Global.equals(addressType, AddressType.Unknown)) {
            return null;
        }

        byte[] portBytes = BitAssistant.subArray(valueBytes, 2, 2);
        STUNAttribute.xorPort(portBytes, transactionId);
        int port = BitAssistant.toIntegerFromShortNetwork(portBytes, 0);

        int ipAddressLength = Global.equals(addressType, AddressType.IPv4) ? 4 : 16;
        // This check waits until the family is known: IPv4 needs at least 8 bytes and IPv6 at
        // least 20, and any trailing bytes are ignored.
        if (valueBytes.length < 4 + ipAddressLength) {
            return null;
        }
        byte[] ipAddressBytes = BitAssistant.subArray(valueBytes, 4, ipAddressLength);
        STUNAttribute.xorIPAddress(ipAddressBytes, transactionId);
        String ipAddress = fm.StringExtensions.empty;
        // If the unmasked bytes cannot be turned into an address string, a blank address of the
        // same family is used, so parsing still succeeds.
        try {
            ipAddress = TransportAddress.sanitizeIPAddress(LocalNetwork.getAddress(ipAddressBytes));
        }
        catch (Exception ex) {
            if (Global.equals(addressType, AddressType.IPv4)) {
                ipAddress = STUNAttribute.getBlankIPv4Address();
            }
            else {
                ipAddress = STUNAttribute.getBlankIPv6Address();
            }
        }

        STUNXorPeerAddressAttribute attribute = new STUNXorPeerAddressAttribute();
        attribute.setTransactionId(transactionId);
        attribute.setPort(port);
        attribute.setIPAddress(ipAddress);
        return attribute;
    }

    private String _ipAddress;
    public String getIPAddress() {
        return _ipAddress;
    }

    private int _port;
    public int getPort() {
        return _port;
    }

    private byte[] _transactionId;
    public byte[] getTransactionId() {
        return _transactionId;
    }

    @Override
    byte[] getValueBytes() {
        ByteCollection bytes = new ByteCollection();

        // reserved byte, address family and xor-ed port
        bytes.add((byte)0);
        // The family byte is derived from the stored address string rather than kept in its own
        // field.
        AddressType addressType = LocalNetwork.getAddressType(getIPAddress());
        if (Global.equals(addressType, AddressType.IPv4)) {
            bytes.add(STUNAddressFamily.getIPv4());
        }
        else if (Global.equals(addressType, AddressType.IPv6)) {
            bytes.add(STUNAddressFamily.getIPv6());
        }
        // The port becomes two network-order bytes before masking, e.g. 3478 gives 0x0D 0x96.
        byte[] portData = BitAssistant.getShortBytesFromIntegerNetwork(getPort());
        STUNAttribute.xorPort(portData, getTransactionId());
        bytes.addRange(portData);

        byte[] ipAddressData;
        // This uses the same blank-address fallback as decoding.
        try {
            ipAddressData = LocalNetwork.getAddressBytes(getIPAddress());
        }
        catch (Exception ex) {
            if (Global.equals(addressType, AddressType.IPv4)) {
                ipAddressData = STUNAttribute.getBlankIPv4AddressBytes();
            }
            else {
                ipAddressData = STUNAttribute.getBlankIPv6AddressBytes();
            }
        }

        STUNAttribute.xorIPAddress(ipAddressData, getTransactionId());
        bytes.addRange(ipAddressData);

        return bytes.toArray();
    }

    public void setIPAddress(String value) {
        _ipAddress = value;
    }

    public void setPort(int value) {
        _port = value;
    }

    private void setTransactionId(byte[] value) {
        _transactionId = value;
    }

    /**
     * Only fromValueBytes uses this constructor, and it sets every field afterwards.
     */
    private STUNXorPeerAddressAttribute() { }

    /**
     * The address is sanitized here as in fromValueBytes, so both paths store the same form.
     */
    public STUNXorPeerAddressAttribute(String ipAddress, int port, byte[] transactionId) {
        setIPAddress(TransportAddress.sanitizeIPAddress(ipAddress));
        setPort(port);
        setTransactionId(transactionId);
    }

    @Override
    public String toString() {
        return fm.StringExtensions.format("XOR-PEER-ADDRESS {0}:{1}", getIPAddress(), IntegerExtensions.toString(getPort()));
    }
}
