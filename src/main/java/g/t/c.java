package g.t;

import java.util.Iterator;

/**
 * A sequence: iterator() walks its elements.
 */
public interface c<T> {
    Iterator<T> iterator();
}
