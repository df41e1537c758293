// Stand-in for the support library's SimpleArrayMap (scrambled name h), backed by the
// framework's android.util.ArrayMap: c(i) is the value at index i, d(i) removes index i.
package android.support.v4.d;

import android.util.ArrayMap;

public class h<K, V> {
	private final ArrayMap<K, V> map;

	public h() {
		map = new ArrayMap<K, V>();
	}

	public h(int capacity) {
		map = new ArrayMap<K, V>(capacity);
	}

	public int size() {
		return map.size();
	}

	public V put(K key, V value) {
		return map.put(key, value);
	}

	public V remove(Object key) {
		return map.remove(key);
	}

	public V c(int index) {
		return map.valueAt(index);
	}

	public V d(int index) {
		return map.removeAt(index);
	}
}
