/*
 * Wraps a server find result in a raw list whose elements callers cast themselves. The list is
 * stored and returned as given, and is null until set.
 */
package com.synetia.plugin.data.domain.dvo.response;

import java.util.List;

/**
 * A response carrying a list. The list is raw because callers type the response both by element
 * (BaseFindResponse&lt;SupplierEntity&gt;) and by list (BaseFindResponse&lt;List&lt;ProductEntity&gt;&gt;).
 */
public class BaseFindResponse<T> extends BaseResponse {
    public static final long serialVersionUID = 1L;
    public List list;

    public List getList() {
        return list;
    }

    public void setList(List list) {
        this.list = list;
    }
}
