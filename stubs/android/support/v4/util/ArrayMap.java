// Stand-in for android.support.v4.util.ArrayMap (support-v4): a Map handing on to the framework's
// android.util.ArrayMap (which is final, so it is wrapped, not extended).
package android.support.v4.util;

import java.util.AbstractMap;
import java.util.Set;

/**
 * Every instance rests on android.util.ArrayMap, present only from API level 19, unlike the
 * support-v4 class, which keeps its own arrays.
 */
public class ArrayMap<K, V> extends AbstractMap<K, V> {
    private final android.util.ArrayMap<K, V> map;

    public ArrayMap() {
        map = new android.util.ArrayMap<K, V>();
    }

    public ArrayMap(int capacity) {
        map = new android.util.ArrayMap<K, V>(capacity);
    }

    public ArrayMap(ArrayMap<K, V> other) {
        map = new android.util.ArrayMap<K, V>(other.map);
    }

    public K keyAt(int index) {
        return map.keyAt(index);
    }

    public V valueAt(int index) {
        return map.valueAt(index);
    }

    @Override
    public V get(Object key) {
        return map.get(key);
    }

    @Override
    public V put(K key, V value) {
        return map.put(key, value);
    }

    @Override
    public V remove(Object key) {
        return map.remove(key);
    }

    @Override
    public int size() {
        return map.size();
    }

    @Override
    public Set<Entry<K, V>> entrySet() {
        return map.entrySet();
    }
}
