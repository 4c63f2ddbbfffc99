/*
 * Identifies a printable report by id and name; path can be set but this class offers no getter
 * for it. toString returns the name, so a report without a name prints as null.
 */
package com.synetia.plugin.data.domain.entity;

/**
 * A server report that can be printed; path is where the server keeps it.
 */
public class ReportEntity extends BaseEntity {
    public static final long serialVersionUID = 1L;
    public Long id;
    public String name, path;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public String toString() {
        return getName();
    }
}
