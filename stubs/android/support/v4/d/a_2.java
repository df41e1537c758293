// Stand-in for the support library's ArrayMap (scrambled name a_2): a Map backed by the
// framework's android.util.ArrayMap.
package android.support.v4.d;

import android.util.ArrayMap;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Set;

public class a_2<K, V> extends AbstractMap<K, V> {
	private final ArrayMap<K, V> map;

	public a_2(int capacity) {
		map = new ArrayMap<K, V>(capacity);
	}

	@Override
	public V put(K key, V value) {
		return map.put(key, value);
	}

	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		return map.entrySet();
	}
}
