package androidx.databinding;

import java.util.List;

/**
 * Stand-in for androidx.databinding's DataBinderMapper (databinding-runtime is not served here):
 * only collectDependencies, which lists the mappers a mapper depends on.
 */
public abstract class DataBinderMapper {
    public abstract List<DataBinderMapper> collectDependencies();
}
