/*
 * Keeps decoded bitmaps in two insertion-ordered maps: a cache capped at capacity that recycles
 * its oldest entry when full, and a pending map with no cap. flushPending moves pending bitmaps
 * into the cache, and take hands one back to the caller.
 */
package jp.solvolin.manga_kit.menu;

import android.graphics.Bitmap;

import java.util.LinkedHashMap;
import java.util.Map.Entry;
import java.util.Set;

public class BitmapCache {
	private final int capacity;
	private LinkedHashMap<String, Bitmap> lruMap;
	private LinkedHashMap<String, Bitmap> pendingMap;

	public BitmapCache() {
		capacity = 10;
		lruMap = new LinkedHashMap<String, Bitmap>();
		pendingMap = new LinkedHashMap<String, Bitmap>();
	}

	public BitmapCache(int size) {
		capacity = size;
		lruMap = new LinkedHashMap<String, Bitmap>();
		pendingMap = new LinkedHashMap<String, Bitmap>();
	}

	public void put(String key, Bitmap value) {
		// Null bitmaps are ignored; an existing key is replaced in place and keeps its position in
		// the order.
		if (value == null) {
			return;
		}
		// Evicts the first-inserted entry when a new key would go past the capacity; take removes
		// entries, so a re-put bitmap moves to the end.
		if (lruMap.size() >= capacity && !lruMap.containsKey(key)) {
			Set<Entry<String, Bitmap>> entrySet = lruMap.entrySet();
			Entry<String, Bitmap> entry = null;
			for (Entry<String, Bitmap> e : entrySet) {
				entry = e;
				break;
			}
			// The evicted bitmap is recycled, so nothing may draw it after it leaves the cache.
			entry.getValue().recycle();
			lruMap.remove(entry.getKey());
		}
		lruMap.put(key, value);
	}

	public void putPending(String key, Bitmap value) {
		pendingMap.put(key, value);
	}

	public void flushPending() {
		// Each entry goes through put, so flushing can evict and recycle older cached bitmaps.
		for (Entry<String, Bitmap> entry : pendingMap.entrySet()) {
			put(entry.getKey(), entry.getValue());
		}
		pendingMap.clear();
	}

	public Bitmap take(String key) {
		Bitmap bitmap = lruMap.get(key);
		lruMap.remove(key);
		return bitmap;
	}

	public void recycleAll() {
		for (Entry<String, Bitmap> entry : lruMap.entrySet()) {
			entry.getValue().recycle();
		}
		lruMap.clear();
		recyclePending();
	}

	public void recyclePending() {
		for (Entry<String, Bitmap> entry : pendingMap.entrySet()) {
			entry.getValue().recycle();
		}
		pendingMap.clear();
	}
}
