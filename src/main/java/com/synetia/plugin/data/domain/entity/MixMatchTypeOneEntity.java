/*
 * Mix-and-match type-one entity holding a name, a quantity, a discount, a binded flag and a
 * DiscountType, plus the audit fields it inherits. Equality and hashing use only the name. The
 * quantity and discount setters round values to two decimals toward positive infinity, so every
 * stored non-null value has scale 2. Values written straight into the public fields skip that
 * rounding.
 */
package com.synetia.plugin.data.domain.entity;

import pulsar.codes.DiscountType;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class MixMatchTypeOneEntity extends BaseAuditableEntity {
    public static final long serialVersionUID = -5324680125128098989L;
    public String name;
    public BigDecimal quantity;
    public BigDecimal discount;
    /**
     * Plain flag with no effect on equality or rounding.
     */
    public boolean binded;
    public DiscountType type;

    /**
     * Compares names only and ignores quantity, discount and type; an exact class match is
     * required.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        if (MixMatchTypeOneEntity.class != obj.getClass()) {
            return false;
        }

        MixMatchTypeOneEntity other = (MixMatchTypeOneEntity) obj;

        if (name == null) {
            if (other.name != null) {
                return false;
            }
        } else if (!name.equals(other.name)) {
            return false;
        }

        return true;
    }

    public BigDecimal getDiscount() {
        return discount;
    }

    public String getName() {
        return name;
    }

    public BigDecimal getQuantity() {
        return quantity;
    }

    public DiscountType getType() {
        return type;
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

    public boolean isBinded() {
        return binded;
    }

    public void setBinded(boolean binded) {
        this.binded = binded;
    }

    public void setDiscount(BigDecimal discount) {
        // Rounds with CEILING at scale 2: 1.234 becomes 1.24, -1.234 becomes -1.23, and 5 becomes
        // 5.00. Null is stored unchanged.
        this.discount = discount != null ? discount.setScale(2, RoundingMode.CEILING) : discount;

    }

    public void setName(String name) {
        this.name = name;
    }

    public void setQuantity(BigDecimal quantity) {
        // Uses the same rounding as the discount, so a quantity of 2.001 is stored as 2.01.
        this.quantity = quantity != null ? quantity.setScale(2, RoundingMode.CEILING) : quantity;
    }

    public void setType(DiscountType type) {
        this.type = type;
    }

    @Override
    public String toString() {
        // Returns null when no name is set.
        return getName();
    }

}
