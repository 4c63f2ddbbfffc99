/*
 * Generic serializable response that pairs one entity, bounded to BaseEntity subtypes, with an
 * optional CodedException. The two fields are independent, so a response may carry an entity, an
 * exception, both or neither.
 */
package com.synetia.plugin.data.domain.dvo.response;

import com.synetia.plugin.data.domain.entity.BaseEntity;

import app.exception.CodedException;

import java.io.Serializable;

public class BaseResponse<T extends BaseEntity> implements Serializable {

    public static final long serialVersionUID = -7032878134243214053L;
    public T entity;
    /**
     * Nothing here clears the entity when an exception is set, or the reverse.
     */
    public CodedException exception;

    public T getEntity() {
        return entity;
    }

    public CodedException getException() {
        return exception;
    }

    public void setEntity(T entity) {
        this.entity = entity;
    }

    public void setException(CodedException exception) {
        this.exception = exception;
    }
}
