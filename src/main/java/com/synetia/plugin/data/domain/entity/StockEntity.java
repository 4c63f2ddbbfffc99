/*
 * Stores a product's stock figures: a quantity and an actual stock value, both starting at zero,
 * plus a changed flag starting false. Both setters round non-null values up to two decimals using
 * ceiling rounding, so 3.001 becomes 3.01.
 */
package com.synetia.plugin.data.domain.entity;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * A entity for product quantity.
 */
public class StockEntity extends BaseAuditableEntity {

    public static final long serialVersionUID = 3355177036742609343L;

    public BigDecimal quantity;

    public BigDecimal actualStock;

    /**
     * Neither setter here touches this flag; it changes only through setChanged.
     */
    public boolean changed;


    public StockEntity() {
        this.actualStock = BigDecimal.ZERO;
        this.changed = false;
        // Both fields share the ZERO instance. That is harmless because BigDecimal is immutable.
        this.quantity = actualStock;
    }


    public BigDecimal getActualStock() {
        return actualStock;
    }

    public BigDecimal getQuantity() {
        return quantity;
    }

    public boolean isChanged() {
        return changed;
    }


    public void setActualStock(BigDecimal actualStock) {
        this.actualStock = null == actualStock? actualStock : actualStock.setScale(2, RoundingMode.CEILING);
    }


    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    public void setQuantity(BigDecimal quantity) {
        this.quantity = null == quantity? quantity : quantity.setScale(2, RoundingMode.CEILING);
    }

}
