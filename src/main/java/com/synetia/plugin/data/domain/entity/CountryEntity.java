/*
 * Country reference used by products, carrying an id, a name and a code. toString returns the name
 * alone, so a country without a name prints as null.
 */
package com.synetia.plugin.data.domain.entity;

/**
 * Not auditable, so it carries its own id, like ProductClassEntity.
 */
public class CountryEntity extends BaseEntity {
    public static final long serialVersionUID = 1L;
    public Long id;
    /**
     * code has only a setter here; applyProductToEntity fills it from the API product.
     */
    public String name, code;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return getName();
    }
}
