package g.p.a;

/**
 * A function without arguments: b() gives the value.
 */
public interface a<R> {
    R b();
}
