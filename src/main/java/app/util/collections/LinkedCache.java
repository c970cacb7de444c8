/*
 * Adds a HashMap index over LinkedMap so key lookups stop scanning the list, while LinkedMap still
 * keeps order and notifies iterators.
 */
package app.util.collections;

import java.util.HashMap;
import java.util.Map.Entry;

public class LinkedCache extends LinkedMap {
	/**
	 * Maps each key to its LinkedEntry node; put and remove keep it in step with the linked list.
	 */
	private final HashMap cache = new HashMap();

	public boolean contains(Object key) {
		return this.cache.containsKey(key);
	}

	/**
	 * Like LinkedMap.put, never overwrites: an existing key returns its current value, and a new
	 * key is appended and indexed.
	 */
	@Override
	public Object put(Object key, Object value) {
		LinkedEntry existingEntry = findNode(key);
		if (existingEntry != null) {
			return existingEntry.value;
		}
		LinkedEntry entry = appendEntry(key, value);
		this.cache.put(key, entry);
		return null;
	}

	@Override
	public Object remove(Object key) {
		Object r = super.remove(key);
		this.cache.remove(key);
		return r;
	}

	public Entry getEntry(Object key) {
		if (contains(key)) {
			LinkedEntry node = (LinkedEntry)this.cache.get(key);
			return node;
		}
		return null;
	}

	/**
	 * Replacing the list scan means LinkedMap.remove also finds its node through the hash index.
	 */
	@Override
	protected LinkedEntry findNode(Object key) {
		return (LinkedEntry)this.cache.get(key);
	}
}
