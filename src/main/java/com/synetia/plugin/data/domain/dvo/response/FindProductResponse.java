/*
 * Carries a product in its own field, separate from the inherited entity field, and setting one
 * leaves the other unchanged.
 */
package com.synetia.plugin.data.domain.dvo.response;

import com.synetia.plugin.data.domain.entity.ProductEntity;

public class FindProductResponse extends BaseResponse<ProductEntity> {

    public static final long serialVersionUID = -222880020399608642L;
    public ProductEntity product;

    public ProductEntity getProduct() {
        return product;
    }

    public void setProduct(ProductEntity product) {
        this.product = product;
    }

}
