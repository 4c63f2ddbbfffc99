package g;

import java.io.Serializable;

/**
 * An immutable pair whose equality and hash use both components.
 */
public final class e_2<A, B> implements Serializable {
    public final A b;
    public final B c;

    @Override
    public String toString() {
        return "(" + this.b + ", " + this.c + ")";
    }

    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof e_2) {
                e_2 it = (e_2) other;
                return g.p.b.g_2.a(this.b, it.b) && g.p.b.g_2.a(this.c, it.c);
            }
            return false;
        }
        return true;
    }

    public int hashCode() {
        int secondHash = 0;
        A first = this.b;
        // The first hash is multiplied by 31 and nulls count as 0, so (1, 2) hashes to 31 + 2 =
        // 33.
        int hashCode = (first != null ? first.hashCode() : 0) * 31;
        B second = this.c;
        if (second != null) {
            secondHash = second.hashCode();
        }
        return hashCode + secondHash;
    }

    public e_2(A first, B second) {
        this.b = first;
        this.c = second;
    }
}
