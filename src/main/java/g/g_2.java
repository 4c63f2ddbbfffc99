package g;

import java.io.Serializable;

public final class g_2<T> implements d_2<T>, Serializable {
    public g.p.a.a<? extends T> b;
    public volatile Object c;
    public final Object d;

    /**
     * The value is serialized eagerly as a b, forcing initialization first.
     */
    private final Object writeReplace() {
        return new b<>(getValue());
    }

    @Override
    public T getValue() {
        // This is a lock-free fast path through the volatile field once initialized.
        Object v = this.c;
        if (v != h_2.a) {
            return (T) v;
        }
        synchronized (this.d) {
            // Re-checked under the lock so racing threads run the initializer at most once.
            v = this.c;
            if (v == h_2.a) {
                g.p.a.a<? extends T> initializer = this.b;
                g.p.b.g_2.c(initializer);
                v = initializer.b();
                this.c = v;
                // The initializer is released after use so it can be collected.
                this.b = null;
            }
        }
        return (T) v;
    }

    public String toString() {
        // Unlike getValue, toString never triggers initialization.
        return this.c != h_2.a ? String.valueOf(getValue()) : "Lazy value not initialized yet.";
    }

    public g_2(g.p.a.a initializer, Object lock, int mask) {
        g.p.b.g_2.e(initializer, "initializer");
        // the lock argument is not used; the instance itself serves as the monitor
        int defaultMask = mask & 2;
        this.b = initializer;
        this.c = h_2.a;
        this.d = this;
    }
}
