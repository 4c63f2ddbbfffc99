package g.k;

import g.p.b.p.a;

import java.util.Map;

/**
 * Adds no methods beyond those of Map and a.
 */
public interface m<K, V> extends Map<K, V>, a {
}
