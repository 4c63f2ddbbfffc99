package g.k;

import g.p.b.p.g_2;

import java.util.Map;

/**
 * Combines Map, m and g_2 without adding methods of its own.
 */
public interface n<K, V> extends Map<K, V>, m<K, V>, g_2 {
}
