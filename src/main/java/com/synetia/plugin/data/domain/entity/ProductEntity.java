/*
 * Holds one product's catalogue data as public fields with getters and setters: barcode, names,
 * prices, quantities, margins, and links to supplier, department, tax table, stock and other
 * related entities. The price, second price, cost price, order quantity and stock minimum setters
 * round any non-null value up to two decimal places. All other setters store their value as given.
 * addSupplier keeps the product–supplier link consistent in both directions. toString hands off to
 * safeSummary, which catches every Throwable so that printing a product cannot fail.
 */
package com.synetia.plugin.data.domain.entity;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

public class ProductEntity extends BaseAuditableEntity {

    public static final long serialVersionUID = 1677455283280184346L;

	
    public String barcode;
    
    public Integer printQuantity;

    /**
     * Starts as false rather than null, but setA4print can still store null.
     */
    public Boolean a4print = false;
    
    public String name;

	/**
     * Long product name.
     */
    public String longname;

    public String unit;

    public BigDecimal quantityPerUnit;

    public BigDecimal boxQuantity;

    /**
     * Rounded to scale 2 only when written through setPrice. Because the field is public, a direct
     * assignment skips the rounding.
     */
    public BigDecimal price;

    public BigDecimal costPrice;

    public BigDecimal stockMinimum;

    public BigDecimal orderQuantity;

    public SupplierEntity supplierEntity;

    public MixMatchTypeOneEntity mixMatchTypeOneEntity;

    /**
     * The digital barcode format.
     */
    public String barcodeFormat;


    public ProductClassEntity productClass;

    public CountryEntity country;

    public BigDecimal secondPrice;    



    public DepartmentEntity department;

    public TaxTableEntity taxTable;

    /**
     * Starts as an empty list, so addSupplier works on a new instance. If setProductSupplier
     * stores null or an unmodifiable list, addSupplier will throw.
     */
    public List<ProductSupplierEntity> productSupplier = new ArrayList<ProductSupplierEntity>();
    
    
    public String icr_weighTable;



    public Boolean weighTable;    


    public Integer profitMargin;
    
    
    public Integer actualMargin;
    

    
    
    public StockEntity stockEntity;




    /**
     * Sets the back-reference on the link before appending it, so the link points to this product
     * from the moment it is in the list. There is no duplicate check, so adding the same link
     * twice stores it twice. A null argument throws NullPointerException at setProduct, before the
     * list changes.
     */
    public void addSupplier(ProductSupplierEntity productSupplierEntity) {
        productSupplierEntity.setProduct(this);

        getProductSupplier().add(productSupplierEntity);
    }



    public Boolean getA4print() {
		return a4print;
	}



	public Integer getActualMargin() {
		return actualMargin;
	}



	public String getBarcode() {
        return barcode;
    }



    public String getBarcodeFormat() {
        return barcodeFormat;
    }



    public BigDecimal getBoxQuantity() {
        return boxQuantity;
    }



    public BigDecimal getCostPrice() {
        return costPrice;
    }



    public CountryEntity getCountry() {
        return country;
    }



    public DepartmentEntity getDepartment() {
        return department;
    }



    public String getIcr_weighTable() {
        return icr_weighTable;
    }



    public String getLongname() {
        return longname;
    }



    public MixMatchTypeOneEntity getMixMatchTypeOneEntity() {
        return mixMatchTypeOneEntity;
    }



    public String getName() {
        return name;
    }



    public BigDecimal getOrderQuantity() {
        return orderQuantity;
    }



    public BigDecimal getPrice() {
        return price;
    }



    public Integer getPrintQuantity() {
        return printQuantity;
    }



    public ProductClassEntity getProductClass() {
        return productClass;
    }



    /**
     * Returns the field itself rather than a copy. Changes a caller makes to this list change this
     * product's suppliers.
     */
    public List<ProductSupplierEntity> getProductSupplier() {
        return productSupplier;
    }



    public Integer getProfitMargin() {
        return profitMargin;
    }



    public BigDecimal getQuantityPerUnit() {
        return quantityPerUnit;
    }



    public BigDecimal getSecondPrice() {
        return secondPrice;
    }



    public StockEntity getStockEntity() {
        return stockEntity;
    }



    public BigDecimal getStockMinimum() {
        return stockMinimum;
    }



    public SupplierEntity getSupplierEntity() {
        return supplierEntity;
    }



    public TaxTableEntity getTaxTable() {
        return taxTable;
    }



    public String getUnit() {
        return unit;
    }



    public Boolean getWeighTable() {
        return weighTable;
    }




    /**
     * A non-throwing product summary text.
     *
     * String is not intended for displaying to an end-user.
     *
     * @return describing string, never throws
     */
    public String safeSummary() {
        try {
            StringBuilder sb = new StringBuilder(128);
            // A null weighTable counts as not weighable and prints as "No".
            boolean w = Boolean.TRUE.equals(weighTable);
            // String.valueOf turns a missing barcode or name into the text "null".
            sb.append("Barcode\t........: ").append(String.valueOf(barcode)).append('\n');
            sb.append("Name\t\t..........: ").append(String.valueOf(name)).append('\n');
            // A null price prints as an empty string. A price set through setPrice shows two
            // decimals, so 1.5 prints as "1.50".
            sb.append("Price\t\t\t..........: ").append(String.valueOf(price == null ? "" : price.toString())).append('\n');
            sb.append("Weighable\t.....: ").append(w ? "Yes" : "No").append('\n');

            // Department and mix&match names may fail to resolve; such failures are ignored.

            String dp = null;
            String mm = null;

            try {
                dp = department != null ? department.getName() : null;
            } catch (Throwable ix) {
                dp = null;
            }

            // The department line is always written, with "null" when there is no department or
            // its name lookup threw.
            sb.append("Department\t..: ").append(String.valueOf(dp)).append('\n');

            try {
                mm = mixMatchTypeOneEntity != null ? mixMatchTypeOneEntity.getName() : null;
            } catch (Throwable ix) {
                mm = null;
            }
            // The mix&match line appears only when a name was resolved. Unlike the department
            // line, it is left out entirely when there is nothing to show.
            if (mm != null) {
                sb.append("Mix&Match\t..: ").append(mm).append('\n');
            }

            return sb.toString();
        } catch (Throwable ix) {
            // Reached when building the text itself throws, for example when a toString call
            // inside append fails.
            return "<ProductEntity summary unavailable>";
        }
    }



    public void setA4print(Boolean a4print) {
		this.a4print = a4print;
	}



	public void setActualMargin(Integer actualMargin) {
		this.actualMargin = actualMargin;
	}



	public void setBarcode(String barcode) {
        this.barcode = barcode;
    }



    public void setBarcodeFormat(String barcodeFormat) {
        this.barcodeFormat = barcodeFormat;
    }



    public void setBoxQuantity(BigDecimal boxQuantity) {
        this.boxQuantity = boxQuantity;
    }



    public void setCostPrice(BigDecimal costPrice) {
        // Same ceiling rounding as setPrice. Null is stored unchanged.
        this.costPrice = null == costPrice ? costPrice : costPrice.setScale(2, RoundingMode.CEILING);
    }



    public void setCountry(CountryEntity countryEntity) {
        this.country = countryEntity;
    }



    public void setDepartment(DepartmentEntity departmentEntity) {
        this.department = departmentEntity;
    }



    public void setIcr_weighTable(String icr_weighTable) {
        this.icr_weighTable = icr_weighTable;
    }



    public void setLongname(String longname) {
        this.longname = longname;
    }



    public void setMixMatchTypeOneEntity(MixMatchTypeOneEntity mixMatchTypeOneEntity) {
        this.mixMatchTypeOneEntity = mixMatchTypeOneEntity;
    }



    public void setName(String name) {
        this.name = name;
    }



    public void setOrderQuantity(BigDecimal orderQuantity) {
        // Same ceiling rounding as setPrice. Null is stored unchanged.
        this.orderQuantity = null == orderQuantity ? orderQuantity : orderQuantity.setScale(2, RoundingMode.CEILING);
    }



    /**
     * CEILING rounds toward positive infinity, and null passes through. For example, 1.231 becomes
     * 1.24, 1.2 becomes 1.20, and -1.239 becomes -1.23.
     */
    public void setPrice(BigDecimal price) {
        this.price = null == price ? price : price.setScale(2, RoundingMode.CEILING);
    }



    public void setPrintQuantity(Integer printQuantity) {
        this.printQuantity = printQuantity;
    }



    public void setProductClass(ProductClassEntity productClass) {
        this.productClass = productClass;
    }



    /**
     * Swaps the whole list reference. Unlike addSupplier, it does not set the entries' product
     * back-references.
     */
    public void setProductSupplier(List<ProductSupplierEntity> productSupplier) {
        this.productSupplier = productSupplier;
    }



    public void setProfitMargin(Integer profitMargin) {
        this.profitMargin = profitMargin;
    }



    public void setQuantityPerUnit(BigDecimal quantityPerUnit) {
        this.quantityPerUnit = quantityPerUnit;
    }



    public void setSecondPrice(BigDecimal secondPrice) {
        // Same ceiling rounding as setPrice. Null is stored unchanged.
        this.secondPrice = null == secondPrice ? secondPrice : secondPrice.setScale(2, RoundingMode.CEILING);
    }


    public void setStockEntity(StockEntity stockEntity) {
        // Unlike addSupplier, this stores only the reference and sets nothing on the stock entity.
        this.stockEntity = stockEntity;

    }



    public void setStockMinimum(BigDecimal stockMinimum) {
        // Same ceiling rounding as setPrice. Null is stored unchanged.
        this.stockMinimum = null == stockMinimum? stockMinimum : stockMinimum.setScale(2, RoundingMode.CEILING);
    }



    public void setSupplierEntity(SupplierEntity lastSupplier) {
        this.supplierEntity = lastSupplier;
    }



    public void setTaxTable(TaxTableEntity taxTable) {
        this.taxTable = taxTable;
    }



    public void setUnit(String unit) {
        this.unit = unit;
    }



    public void setWeighTable(Boolean weighTable) {
        this.weighTable = weighTable;
    }



	@Override
	public String toString() {
		// Hands off to safeSummary, so toString, and string concatenation or logging of a product,
		// never throw.
		return safeSummary();
	}



}
