/*
 * Wrappers over HashMap named for dictionary-style calls. A null stored value can still be told
 * apart from an absent key where it matters.
 */
package fm;

import java.util.Collection;
import java.util.HashMap;
import java.util.Set;

/**
 * HashMap helpers.
 */
public class HashMapExtensions
{
	public static <K, V> void add(HashMap<K, V> map, K key, V value)
	{
		// An existing key is overwritten, not rejected.
		map.put(key, value);
	}

	public static <K, V> int getCount(HashMap<K, V> map)
	{
		return map.size();
	}

	/**
	 * Returns the map itself, for indexing with get and put.
	 */
	public static <K, V> HashMap<K, V> getItem(HashMap<K, V> map)
	{
		return map;
	}

	public static <K, V> Set<K> getKeys(HashMap<K, V> map)
	{
		// Returns the map's live key set, not a copy, so changes to the map show through it.
		return map.keySet();
	}

	public static <K, V> Collection<V> getValues(HashMap<K, V> map)
	{
		return map.values();
	}

	public static <K, V> boolean remove(HashMap<K, V> map, K key)
	{
		// Also returns false when the key was present but mapped to null, though the entry is
		// still removed.
		return map.remove(key) != null;
	}

	public static <K, V> boolean tryGetValue(HashMap<K, V> map, K key, Holder<V> value)
	{
		// The holder gets null for an absent key; containsKey, not the value, decides the result,
		// so a stored null still returns true.
		value.setValue(map.get(key));
		return map.containsKey(key);
	}
}
