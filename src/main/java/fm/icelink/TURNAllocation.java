package fm.icelink;

import fm.SingleAction;
import fm.TimeoutTimer;

import java.util.HashMap;

/**
 * A TURN allocation (RFC 5766, section 5): the relay a client holds on the server, with its
 * credentials, its lifetime, its permissions and its channel bindings. It calls OnExpired with
 * the client's address when its lifetime runs out without a refresh.
 */
public abstract class TURNAllocation
{
	private static final int PermissionLifetime = 300; // seconds, RFC 5766 section 8
	private static final int ChannelBindingLifetime = 600; // seconds, RFC 5766 section 11

	private byte[] _transactionId;
	private byte[] _reservation;
	private TransportAddress _clientAddress;
	private String _username;
	private String _realm;
	private int _lastLifetime;
	private long _expires;
	private TimeoutTimer _expiryTimer;
	private SingleAction<TransportAddress> _onExpired;
	/**
	 * Keyed by IP address alone, so one permission covers every port of that peer (RFC 5766
	 * section 8). Values are expiry times in epoch milliseconds.
	 */
	private HashMap<String, Long> _permissions = new HashMap<String, Long>();
	/**
	 * Bindings and their expiry times share the channel number as key. Expired entries stay in the
	 * maps and are skipped when read.
	 */
	private HashMap<Integer, TransportAddress> _channelBindings = new HashMap<Integer, TransportAddress>();
	private HashMap<Integer, Long> _channelBindingExpires = new HashMap<Integer, Long>();

	protected TURNAllocation(byte[] transactionId, byte[] reservation, TransportAddress clientAddress, String username, String realm, int lifetime, SingleAction<TransportAddress> onExpired) throws Exception
	{
		_transactionId = transactionId;
		_reservation = reservation;
		_clientAddress = clientAddress;
		_username = username;
		_realm = realm;
		_onExpired = onExpired;
		// _onExpired has to be set before this, since refresh arms the timer that calls it. The
		// allocation counts as live from construction.
		refresh(lifetime);
	}

	public byte[] getTransactionId()
	{
		return _transactionId;
	}

	/**
	 * The token of the next higher port reserved with this allocation, or null.
	 */
	public byte[] getReservation()
	{
		return _reservation;
	}

	public TransportAddress getClientAddress()
	{
		return _clientAddress;
	}

	public String getUsername()
	{
		return _username;
	}

	public String getRealm()
	{
		return _realm;
	}

	/**
	 * The lifetime in seconds that the allocation was last given.
	 */
	public int getLastLifetime()
	{
		return _lastLifetime;
	}

	public synchronized boolean getIsExpired()
	{
		return System.currentTimeMillis() >= _expires;
	}

	public abstract String getLocalIPAddress();

	public abstract int getLocalPort();

	/**
	 * Gives the allocation lifetime seconds from now.
	 */
	public synchronized void refresh(int lifetime) throws Exception
	{
		_lastLifetime = lifetime;
		// The sum is done in long. Example: lifetime 600 sets expiry 600000 ms from now.
		_expires = System.currentTimeMillis() + lifetime * 1000L;
		if (_expiryTimer != null)
		{
			// The old timer is stopped so that only the latest lifetime can fire OnExpired.
			_expiryTimer.stop();
		}
		// OnExpired gets the client address, not the allocation.
		_expiryTimer = new TimeoutTimer(state -> _onExpired.invoke(_clientAddress), null);
		_expiryTimer.start(lifetime * 1000);
	}

	/**
	 * Installs or refreshes the permission for a peer's IP address; true if it is new.
	 */
	public synchronized boolean addPermission(String ipAddress)
	{
		// This is checked before the put, so an expired entry for the address counts as new.
		boolean existed = hasPermission(ipAddress);
		_permissions.put(ipAddress, System.currentTimeMillis() + PermissionLifetime * 1000L);
		return !existed;
	}

	public synchronized boolean hasPermission(String ipAddress)
	{
		Long expires = _permissions.get(ipAddress);
		// An entry at exactly its expiry time no longer counts.
		return expires != null && expires > System.currentTimeMillis();
	}

	/**
	 * Binds or refreshes a channel to a peer's address, and the permission for its IP address;
	 * true if the binding is new.
	 */
	public synchronized boolean addChannelBinding(TransportAddress address, int channelNumber)
	{
		// An expired binding counts as absent, so binding its channel again reports new.
		boolean existed = hasChannelBindingNumber(channelNumber) != null;
		_channelBindings.put(channelNumber, address);
		_channelBindingExpires.put(channelNumber, System.currentTimeMillis() + ChannelBindingLifetime * 1000L);
		// A channel binding also installs or refreshes the peer IP's permission (RFC 5766 section
		// 11). The permission lasts 300 s, the binding 600 s, so the permission lapses first
		// unless refreshed.
		addPermission(address.getIPAddress());
		return !existed;
	}

	/**
	 * The peer address a channel is bound to, or null.
	 */
	public synchronized TransportAddress hasChannelBindingNumber(int channelNumber)
	{
		Long expires = _channelBindingExpires.get(channelNumber);
		return (expires != null && expires > System.currentTimeMillis()) ? _channelBindings.get(channelNumber) : null;
	}

	/**
	 * The channel bound to a peer address, or 0.
	 */
	public synchronized int hasChannelBindingAddress(TransportAddress address)
	{
		for (Integer channelNumber : _channelBindings.keySet())
		{
			TransportAddress bound = hasChannelBindingNumber(channelNumber);
			// The first live match in HashMap order wins. 0 is not a valid TURN channel number, so
			// returning it means none.
			if (bound != null && bound.toString().equals(address.toString()))
			{
				return channelNumber;
			}
		}
		return 0;
	}

	/**
	 * Ends the allocation; it will not expire any more.
	 */
	public synchronized void close() throws Exception
	{
		// The constructor's refresh always sets the timer. Only the timer is stopped here;
		// permissions and bindings are left as they are.
		_expiryTimer.stop();
	}
}
