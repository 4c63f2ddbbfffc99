/*
 * Links one product to one supplier and records the supplier's product code, a quoted price with
 * the quoting contact, a quantity, and creation data. equals and hashCode depend on id alone, so
 * two links that both have a null id count as equal. The supplier's name is copied into
 * supplierName in three places: when a supplier is set, after deserialization, and lazily in
 * getSupplierName when the copy is empty. The capitalised methods are chainable setters that
 * return this; the plain setters return nothing.
 */
package com.synetia.plugin.data.domain.entity;

import org.apache.commons.lang3.StringUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.math.BigDecimal;
import java.sql.Timestamp;

public class ProductSupplierEntity extends BaseAuditableEntity {

    public static final long serialVersionUID = 1777455283280184346L;

    public Long id;

    public ProductEntity product;

    public SupplierEntity supplier;

    public String supplierName;


    public String productcode;

    public BigDecimal quotation;

    public String quotationuser;

    public String quotationuserphone;

    public Timestamp createDate;

    public UserEntity createUser;

    public Long transferRecord;

    /**
     * Starts at zero, and getQuantity also reports a stored null as zero.
     */
    public BigDecimal quantity = BigDecimal.ZERO;

    /**
     * Refreshes the name copy after default deserialization. Deserializing an instance whose
     * supplier is null fails with a NullPointerException.
     */
    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        stream.defaultReadObject();
        // Copy the name from the supplier
        supplierName = supplier.getName();
    }

    public ProductSupplierEntity CreateDate(Timestamp createDate) {
        this.createDate = createDate;
        return this;
    }

    public ProductSupplierEntity CreateUser(UserEntity createUser) {
        this.createUser = createUser;
        return this;
    }

    public ProductSupplierEntity Productcode(String productcode) {
        this.productcode = productcode;
        return this;
    }


    public ProductSupplierEntity Quantity(BigDecimal quantity) {
        this.quantity = quantity;
        return this;
    }

    public ProductSupplierEntity Quotation(BigDecimal quotation) {
        this.quotation = quotation;
        return this;
    }

    public ProductSupplierEntity Quotationuser(String quotationuser) {
        this.quotationuser = quotationuser;
        return this;
    }

    public ProductSupplierEntity Quotationuserphone(String quotationuserphone) {
        this.quotationuserphone = quotationuserphone;
        return this;
    }

    /**
     * The supplier must be non-null. The name is copied once here, so a later rename of the
     * supplier is not picked up while the copy stays non-empty.
     */
    public ProductSupplierEntity Supplier(SupplierEntity supplier) {
        this.supplier = supplier;
        this.supplierName = supplier.getName();

        return this;
    }

    @Override
    public boolean equals(Object obj) {
        // Only the exact class matches, so a subclass instance is never equal. Product, supplier
        // and other fields are ignored.
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (ProductSupplierEntity.class != obj.getClass())
            return false;
        ProductSupplierEntity other = (ProductSupplierEntity) obj;
        if (id == null) {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id))
            return false;
        return true;
    }

    @Override
    public Timestamp getCreateDate() {
        return createDate;
    }

    @Override
    public UserEntity getCreateUser() {
        return createUser;
    }

    @Override
    public Long getId() {
        return id;
    }


    public ProductEntity getProduct() {
        return product;
    }

    /**
     * @return the name of the product
     */
    public String getProductName() {
        // Requires a product to be set, otherwise it throws NullPointerException.
        return product.getName();
    }


    /**
     * @return the productcode
     */
    public String getProductcode() {
        return productcode;
    }


    public BigDecimal getQuantity() {
        return quantity == null ? BigDecimal.ZERO : quantity;
    }

    public BigDecimal getQuotation() {
        // A missing quotation reads as zero with scale 0. The stored field remains null.
        return quotation != null ? quotation : new BigDecimal(0);
    }


    public String getQuotationuser() {
        return quotationuser;
    }

    public String getQuotationuserphone() {
        return quotationuserphone;
    }

    public SupplierEntity getSupplier() {
        return supplier;
    }

    public String getSupplierName() {
        // When supplierName is empty, the name is read from the supplier and cached in the field.
        if (StringUtils.isEmpty(supplierName)) {
            // Fall back to the supplier's own name
            supplierName = supplier.getName();
        }
        return supplierName;
    }

    public Long getTransferRecord() {
        return transferRecord;
    }

    public String getUser() {
        // Throws NullPointerException when no create user is set.
        return getCreateUser().getUsername();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Agrees with equals because it uses only id. A null id gives 31, and id 5 gives 31 + 5 =
        // 36.
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    @Override
    public void setCreateDate(Timestamp createDate) {
        this.createDate = createDate;

    }

    @Override
    public void setCreateUser(UserEntity createUser) {
        this.createUser = createUser;

    }

    @Override
    public void setId(Long id) {
        this.id = id;

    }

    public void setProduct(ProductEntity product) {
        this.product = product;
    }

    /**
     * @param productcode the productcode to set
     */
    public void setProductcode(String productcode) {
        this.productcode = productcode;
    }

    public void setQuantity(BigDecimal quantity) {
        this.quantity = quantity;
    }

    public void setQuotation(BigDecimal quotation) {
        this.quotation = quotation;
    }

    public void setQuotationuser(String quotationuser) {
        this.quotationuser = quotationuser;
    }

    public void setQuotationuserphone(String quotationuserphone) {
        this.quotationuserphone = quotationuserphone;
    }


    public void setSupplier(SupplierEntity supplier) {
        this.supplier = supplier;
        // Same behaviour as the chainable Supplier method: the supplier must be non-null and its
        // current name is copied.
        this.supplierName = supplier.getName();
    }

    /**
     * @param supplierName the supplierName to set
     */
    public void setSupplierName(String supplierName) {
        // Storing null or "" makes the next getSupplierName call read the name from the supplier
        // again.
        this.supplierName = supplierName;
    }

    public void setTransferRecord(Long transferRecord) {
        this.transferRecord = transferRecord;
    }

    @Override
    public String toString() {
        return super.toString();
    }



}
