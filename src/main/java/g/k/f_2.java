package g.k;

import java.util.Iterator;

/**
 * iterator() delegates to the wrapped Iterable each time it is called.
 */
public final class f_2 implements g.t.c {
    public final Iterable a;

    @Override
    public Iterator iterator() {
        return this.a.iterator();
    }

    public f_2(Iterable source) {
        this.a = source;
    }
}
