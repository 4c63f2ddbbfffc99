/*
 * Describes a tax table by name, rate and an addin flag. Equality and hashing use the name alone.
 * setRate rounds a non-null rate up to two decimals, and toString returns the bare name.
 */
package com.synetia.plugin.data.domain.entity;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class TaxTableEntity extends BaseAuditableEntity {

    public static final long serialVersionUID = -5923578288406033788L;

    /**
     * The name of the tax table; also used for equality.
     */
    public String name;

    public BigDecimal rate;

    public boolean addin;

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (TaxTableEntity.class != obj.getClass())
            return false;
        TaxTableEntity other = (TaxTableEntity) obj;
        if (name == null) {
            if (other.name != null)
                return false;
        } else if (!name.equals(other.name))
            return false;
        return true;
    }

    public String getName() {
        return name;
    }


    public BigDecimal getRate() {
        return rate;
    }


    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Matches equals by hashing the name only. A null name gives 31.
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        return result;
    }

    public boolean isAddin() {
        return addin;
    }

    public void setAddin(boolean addin) {
        this.addin = addin;
    }

    public void setName(String name) {
        this.name = name;
    }


    public void setRate(BigDecimal rate) {
        // Ceiling rounding: 7.125 becomes 7.13 and 7.1 becomes 7.10. Null is stored unchanged.
        this.rate = null == rate? rate : rate.setScale(2, RoundingMode.CEILING);
    }


    @Override
    public String toString() {
        // Returns null when no name is set, unlike the non-null text from ProductEntity.toString.
        return getName();
    }

}
