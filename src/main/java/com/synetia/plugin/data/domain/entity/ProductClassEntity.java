/*
 * Product class entity with its own Long id, a name and a description. It extends BaseEntity
 * directly, so it has no audit stamp and no isNewEntity method. Equality and hashing use only the
 * name; the description and id are ignored.
 */
package com.synetia.plugin.data.domain.entity;

public class ProductClassEntity extends BaseEntity {

    /**
     * Holds the same value as DepartmentEntity's serialVersionUID, which is harmless because the
     * two are unrelated classes.
     */
    public static final long serialVersionUID = 1396026908806327232L;
    public Long id;
    public String name, description;

    /**
     * Two classes with the same name are equal even if their ids or descriptions differ, and two
     * unnamed ones are also equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        if (ProductClassEntity.class != obj.getClass()) {
            return false;
        }

        ProductClassEntity other = (ProductClassEntity) obj;

        if (name == null) {
            if (other.name != null) {
                return false;
            }
        } else if (!name.equals(other.name)) {
            return false;
        }

        return true;
    }

    public String getDescription() {
        return description;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Hashes only the name, matching equals.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        return result;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the name as the display text, so an unnamed instance prints as null.
     */
    @Override
    public String toString() {
        return getName();
    }

}
