/*
 * Bundles three lookup lists, for countries, product classes and tax tables, into one response. It
 * extends the raw BaseResponse, so the inherited entity is typed only as BaseEntity. Each list
 * stays null until its setter runs, and each setter stores the caller's list by reference.
 */
package com.synetia.plugin.data.domain.dvo.response;

import com.synetia.plugin.data.domain.entity.CountryEntity;
import com.synetia.plugin.data.domain.entity.ProductClassEntity;
import com.synetia.plugin.data.domain.entity.TaxTableEntity;

import java.util.List;

public class LookupTablesResponse extends BaseResponse {
    public static final long serialVersionUID = 163530253269467322L;
    /**
     * Null and empty lists are kept as given; callers must tell an unset list from an empty one.
     */
    public List<CountryEntity> countryList;
    public List<ProductClassEntity> productClassList;
    public List<TaxTableEntity> taxTableList;

    public List<CountryEntity> getCountryList() {
        return countryList;
    }

    public List<ProductClassEntity> getProductClassList() {
        return productClassList;
    }

    public List<TaxTableEntity> getTaxTableList() {
        return taxTableList;
    }

    public void setCountryList(List<CountryEntity> countryList) {
        this.countryList = countryList;
    }

    public void setProductClassList(List<ProductClassEntity> productClassList) {
        this.productClassList = productClassList;
    }

    public void setTaxTableList(List<TaxTableEntity> taxTableList) {
        this.taxTableList = taxTableList;
    }
}
