/*
 * Holds one basket entry: a product id, a quantity, the product object and an org id. Each setter
 * returns the same instance, so values can be chained in one expression.
 */
package ir.zallenix.haminja.models;

import ir.zallenix.haminja.models.product.ProductModel;

public class BasketModel {
    private int productId;
    private int count;
    private ProductModel product;
    private int orgId;

    public int getProductId() {
        return productId;
    }

    public BasketModel setProductId(int productId) {
        this.productId = productId;
        return this;
    }

    public int getCount() {
        return count;
    }

    public BasketModel setCount(int count) {
        this.count = count;
        return this;
    }

    public ProductModel getProduct() {
        return product;
    }

    public BasketModel setProduct(ProductModel product) {
        this.product = product;
        return this;
    }

    public int getOrgId() {
        return orgId;
    }

    /**
     * Multiplies the product's unit price by count, e.g. price 1500 and count 3 give 4500. The
     * product must be set first, or the call throws NullPointerException.
     */
    public int getTotalPrice(){
        return product.getPrice() * count;
    }

    public BasketModel setOrgId(int orgId) {
        this.orgId = orgId;
        return this;
    }
}
