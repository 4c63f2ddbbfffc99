/*
 * Supplier record with contact details, whose equality depends on the name alone.
 */
package com.synetia.plugin.data.domain.entity;

/**
 * Equality and hashCode use name only, like the other reference entities, so a supplier carried in
 * an extra finds its spinner entry again.
 */
public class SupplierEntity extends BaseAuditableEntity {
    public static final long serialVersionUID = 1L;
    public String name, email, phone, postalAddres;

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // The classes are compared exactly, so a subclass instance never equals a SupplierEntity,
        // even with the same name.
        if (obj == null || SupplierEntity.class != obj.getClass())
            return false;
        SupplierEntity other = (SupplierEntity) obj;
        // Two suppliers with the same name are equal whatever their email, phone or address. Two
        // unnamed suppliers are also equal.
        return name == null ? other.name == null : name.equals(other.name);
    }

    public String getEmail() {
        return email;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public String getPostalAddres() {
        return postalAddres;
    }

    @Override
    public int hashCode() {
        // Consistent with equals, it hashes only the name and counts null as 0, so every unnamed
        // supplier hashes to 31.
        return 31 + (name == null ? 0 : name.hashCode());
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return getName();
    }
}
