/*
 * Department entity with a name, a tax table and a shelf-edge flag, plus the audit fields it
 * inherits. Equality and hashing use only the name. toString returns the name, so it returns null
 * when no name is set.
 */
package com.synetia.plugin.data.domain.entity;

public class DepartmentEntity extends BaseAuditableEntity {

    public static final long serialVersionUID = 1396026908806327232L;
    public String name;
    public TaxTableEntity taxTable;
    /**
     * Defaults to TRUE, but the field is a Boolean and can still be set to null.
     */
    public Boolean shelfEdgeRequired = Boolean.TRUE;

    /**
     * Compares names only, so two departments with different ids or tax tables but the same name
     * are equal, and two unnamed ones are equal too. The exact class check makes subclasses
     * unequal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        if (DepartmentEntity.class != obj.getClass()) {
            return false;
        }

        DepartmentEntity other = (DepartmentEntity) obj;

        if (name == null) {
            if (other.name != null) {
                return false;
            }
        } else if (!name.equals(other.name)) {
            return false;
        }

        return true;
    }

    public String getName() {
        return name;
    }

    public Boolean getShelfEdgeRequired() {
        return shelfEdgeRequired;
    }

    public TaxTableEntity getTaxTable() {
        return taxTable;
    }

    /**
     * Hashes only the name, which keeps hashCode consistent with equals.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        return result;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setShelfEdgeRequired(Boolean shelfEdgeRequired) {
        this.shelfEdgeRequired = shelfEdgeRequired;
    }

    public void setTaxTable(TaxTableEntity taxTable) {
        this.taxTable = taxTable;
    }

    @Override
    public String toString() {
        return getName();
    }

}
