package g;

/**
 * A holder of a value.
 */
public interface d_2<T> {
    T getValue();
}
