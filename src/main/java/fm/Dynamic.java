package fm;

import java.util.HashMap;

/**
 * Base class for objects that carry named values of their callers' own.
 */
public class Dynamic
{
	/**
	 * Every access locks this map itself, so objects sharing it also share the lock.
	 */
	private HashMap<String, Object> _dynamicProperties = new HashMap<String, Object>();

	public HashMap<String, Object> getDynamicProperties()
	{
		return _dynamicProperties;
	}

	/**
	 * Shares another object's properties: both then see each other's changes.
	 */
	public void setDynamicProperties(HashMap<String, Object> value)
	{
		// The map must not be null, since later accesses lock on it.
		_dynamicProperties = value;
	}

	public Object getDynamicValue(String key)
	{
		synchronized (_dynamicProperties)
		{
			return _dynamicProperties.get(key);
		}
	}

	public void setDynamicValue(String key, Object value)
	{
		synchronized (_dynamicProperties)
		{
			_dynamicProperties.put(key, value);
		}
	}

	public boolean unsetDynamicValue(String key)
	{
		synchronized (_dynamicProperties)
		{
			// False when the key is absent, and also when the key mapped to null.
			return _dynamicProperties.remove(key) != null;
		}
	}
}
