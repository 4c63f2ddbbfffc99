package g.p.b.p;

/**
 * Marker interface.
 */
public interface a {
}
