/*
 * One named value of an event that MainActivity.sendEvent puts into the event map.
 */
package common;

public final class KeyValuePair<K, V> {
    public final K key;
    public final V value;

    public KeyValuePair(K key, V value) {
        this.key = key;
        this.value = value;
    }
}
