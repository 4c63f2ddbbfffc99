package g.p.b.p;

/**
 * Marker interface.
 */
public interface g_2 {
}
