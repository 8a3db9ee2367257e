/*
 * Replacement for the outside LRUCache utility: a least-recently-used cache of at most maxEntries
 * entries.
 */
package net.atoom.android.tt.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class LRUCache<K, V> {
	private final LinkedHashMap<K, V> map;

	public LRUCache(final int maxEntries) {
		map = new LinkedHashMap<K, V>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
				return size() > maxEntries;
			}
		};
	}

	public synchronized V get(K key) {
		return map.get(key);
	}

	public synchronized void put(K key, V value) {
		map.put(key, value);
	}

	public synchronized void clear() {
		map.clear();
	}

	public synchronized Collection<K> getAllKeys() {
		return new ArrayList<K>(map.keySet());
	}
}
