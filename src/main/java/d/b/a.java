package d.b;

import java.util.List;

/**
 * A data binder mapper: a() lists the mappers it depends on.
 */
public abstract class a {
    public abstract List<a> a();
}
