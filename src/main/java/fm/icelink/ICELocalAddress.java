package fm.icelink;

/**
 * A local IP address candidates are gathered on, with the network mask and the speed of its
 * adapter. The speed ranks host candidates (ICEMediaStream turns it into the local preference).
 */
public class ICELocalAddress
{
	private String _ipAddress;
	private String _mask;
	private long _adapterSpeed;

	/**
	 * The mask may be null when it is unknown; the speed is in bits per second, 0 when unknown.
	 */
	public ICELocalAddress(String ipAddress, String mask, long adapterSpeed)
	{
		_ipAddress = ipAddress;
		_mask = mask;
		_adapterSpeed = adapterSpeed;
	}

	public String getIPAddress()
	{
		return _ipAddress;
	}

	public String getMask()
	{
		return _mask;
	}

	public long getAdapterSpeed()
	{
		return _adapterSpeed;
	}

	/**
	 * Whether the address lies in this address's network: both masked with the mask give the same
	 * bytes. Without a mask, or across address families, the answer is false.
	 */
	public boolean isLocalAddress(String ipAddress)
	{
		try
		{
			if (_mask == null)
			{
				return false;
			}
			// A parse failure here, or on either of the next two lines, lands in the catch and
			// counts as not local.
			byte[] local = LocalNetwork.getAddressBytes(_ipAddress);
			byte[] other = LocalNetwork.getAddressBytes(ipAddress);
			byte[] mask = LocalNetwork.getAddressBytes(_mask);
			// IPv4 gives 4 bytes and IPv6 gives 16, so a mask of the other family never matches.
			if (local.length != other.length || local.length != mask.length)
			{
				return false;
			}
			for (int i = 0; i < local.length; i++)
			{
				if ((local[i] & mask[i]) != (other[i] & mask[i]))
				{
					return false;
				}
			}
			return true;
		}
		catch (Exception ex)
		{
			return false;
		}
	}

	@Override
	public String toString()
	{
		return _ipAddress;
	}
}
