package g.p.b;

/**
 * Equality and not-null checks.
 */
public final class g_2 {
    private g_2() {
    }

    public static boolean a(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }

    public static void c(Object value) {
        if (value == null) {
            throw new NullPointerException();
        }
    }

    public static void e(Object value, String name) {
        if (value == null) {
            throw new NullPointerException("Parameter specified as non-null is null: " + name);
        }
    }
}
