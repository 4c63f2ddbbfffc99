/*
 * Holds the criteria for listing or searching products: a department, a barcode, a product name
 * and a second name, two prices kept as strings, a mix-and-match entity, and two boolean flags.
 * Every field is public and also has a getter and setter, so callers can use either. The
 * five-argument constructor fills only barcode, productName, price, mixMatchTypeOne and
 * department. The remaining fields keep their Java defaults: null for the strings and false for
 * both flags.
 */
package com.synetia.plugin.data.domain.dvo.request;

import com.synetia.plugin.data.domain.entity.DepartmentEntity;
import com.synetia.plugin.data.domain.entity.MixMatchTypeOneEntity;

import java.io.Serializable;

public class ListProductRequest implements Serializable {
    public static final long serialVersionUID = -222880020399608642L;
    public DepartmentEntity department;
    public String barcode;
    /**
     * Both prices are kept as raw strings, and nothing in this class parses or checks their
     * format.
     */
    public String price;
    public MixMatchTypeOneEntity mixMatchTypeOne;
    public String productName;
    public String name;
    public String secondPrice;
    public boolean fruitAndVegetables;
    /**
     * Boolean.FALSE is auto-unboxed to false, so the flag starts false exactly like
     * fruitAndVegetables.
     */
    public boolean searchByName = Boolean.FALSE;

    public String getBarcode() {
        return barcode;
    }

    public DepartmentEntity getDepartment() {
        return department;
    }

    public MixMatchTypeOneEntity getMixMatchTypeOne() {
        return mixMatchTypeOne;
    }

    public String getName() {
        return name;
    }

    public String getPrice() {
        return price;
    }

    public String getProductName() {
        return productName;
    }

    public String getSecondPrice() {
        return secondPrice;
    }

    public boolean isFruitAndVegetables() {
        return fruitAndVegetables;
    }

    public boolean isSearchByName() {
        return searchByName;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public void setDepartment(DepartmentEntity department) {
        this.department = department;
    }

    public void setFruitAndVegetables(boolean fruitAndVegetables) {
        this.fruitAndVegetables = fruitAndVegetables;
    }

    public void setMixMatchTypeOne(MixMatchTypeOneEntity mixMatchTypeOne) {
        this.mixMatchTypeOne = mixMatchTypeOne;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public void setSearchByName(boolean searchByName) {
        this.searchByName = searchByName;
    }

    public void setSecondPrice(String secondPrice) {
        this.secondPrice = secondPrice;
    }

    /**
     * Supplies the no-argument constructor alongside the five-argument one, leaving every field at
     * its default.
     */
    public ListProductRequest() {
        super();
    }

    /**
     * Leaves name, secondPrice and both flags unset, so those must be set separately if they are
     * needed.
     */
    public ListProductRequest(String barcode, String productName, String price,
            MixMatchTypeOneEntity mixMatchTypeOne,DepartmentEntity department) {
        this.barcode=barcode;
        this.productName=productName;
        this.mixMatchTypeOne=mixMatchTypeOne;
        this.department=department;
        this.price = price;
    }

}
