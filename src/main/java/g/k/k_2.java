package g.k;

/**
 * Has no members; implementing it adds only the type parameters.
 */
public interface k_2<T, K> {
}
