package g;

import app.text.Strings;

import java.io.Serializable;

/**
 * This wraps a throwable; equality, hash and text follow the wrapped instance.
 */
public final class f_2 implements Serializable {
    public final Throwable b;

    public boolean equals(Object other) {
        return (other instanceof f_2) && g.p.b.g_2.a(this.b, ((f_2) other).b);
    }

    public int hashCode() {
        return this.b.hashCode();
    }

    public String toString() {
        // Renders as Failure(...) around the throwable's own text.
        return Strings.startBuilder("Failure(").append(this.b).append((char) ')').toString();
    }

    public f_2(Throwable exception) {
        g.p.b.g_2.e(exception, "exception");
        this.b = exception;
    }
}
