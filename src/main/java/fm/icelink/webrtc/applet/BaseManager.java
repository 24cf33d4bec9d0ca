package fm.icelink.webrtc.applet;

import fm.Guid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Registers objects under string IDs so script can refer to them. Every manager created is
 * remembered, so getId finds an object registered in any of them.
 */
public abstract class BaseManager<T>
{
	/**
	 * Managers are only ever added to this list. Every manager created stays searchable by getId.
	 */
	private static ArrayList<BaseManager<?>> _managers = new ArrayList<BaseManager<?>>();

	private HashMap<String, T> _objects = new HashMap<String, T>();

	public BaseManager()
	{
		synchronized (_managers)
		{
			_managers.add(this);
		}
	}

	/**
	 * Registers the object under a new GUID and returns that ID.
	 */
	public String put(T value)
	{
		String id = Guid.newGuid().toString();
		// Not synchronized itself. The registration goes through the synchronized overload.
		put(value, id);
		return id;
	}

	/**
	 * Registers the object under the given ID, replacing whatever was registered under it.
	 */
	public synchronized void put(T value, String id)
	{
		_objects.put(id, value);
	}

	/**
	 * The object registered under the ID, or null.
	 */
	public synchronized T get(String id)
	{
		return _objects.get(id);
	}

	/**
	 * Unregisters the ID and returns the object it had, or null.
	 */
	public synchronized T remove(String id)
	{
		return _objects.remove(id);
	}

	private synchronized String findId(Object value)
	{
		for (Map.Entry<String, T> entry : _objects.entrySet())
		{
			// Compares by identity, not equals. An object registered under two IDs yields
			// whichever entry the map iterates first.
			if (entry.getValue() == value)
			{
				return entry.getKey();
			}
		}
		return null;
	}

	/**
	 * The ID of the object in the first manager that has it registered, or null.
	 */
	public static String getId(Object value)
	{
		// Takes the list lock, then each manager's lock. put, get and remove take only the
		// manager's lock, so the two cannot wait on each other.
		synchronized (_managers)
		{
			for (BaseManager<?> manager : _managers)
			{
				String id = manager.findId(value);
				if (id != null)
				{
					return id;
				}
			}
		}
		return null;
	}
}
