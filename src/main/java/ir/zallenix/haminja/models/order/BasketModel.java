/*
 * Holds one basket line: a product id and count, plus the full product and its organization, with
 * chained setters. Its only derived value is the line total, which is built from the product price
 * and the count.
 */
package ir.zallenix.haminja.models.order;

import ir.zallenix.haminja.models.org.OrganizationModel;
import ir.zallenix.haminja.models.product.ProductModel;

public class BasketModel {
    private int productId;
    private int count;
    private ProductModel product;
    private OrganizationModel org;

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
    /**
     * Multiplies the product's price by count; for example, price 2500 with count 3 gives 7500.
     * The product must be set first, or a NullPointerException is thrown.
     */
    public int getTotalPrice() {
        return this.product.getPrice() * this.count;
    }

    public OrganizationModel getOrg() {
        return org;
    }

    public BasketModel setOrg(OrganizationModel org) {
        this.org = org;
        return this;
    }
}
