package g;

import java.io.Serializable;

/**
 * This holds an already computed value; toString shows that value.
 */
public final class b<T> implements d_2<T>, Serializable {
    public final T b;

    @Override
    public T getValue() {
        return (T) this.b;
    }

    @Override
    public String toString() {
        return String.valueOf(getValue());
    }

    public b(T v) {
        this.b = v;
    }
}
