/*
 * One invoice line: product id, quantity, amounts and discounts as ints, plus the product details.
 * Every money getter divides the stored value by 10 with integer division, while setters store the
 * value as given. Callers must pass undivided values to the setters.
 */
package ir.zallenix.haminja.models.order;

import ir.zallenix.haminja.models.product.ProductModel;

import java.io.Serializable;

public class InvoiceItemModel implements Serializable {
    int productId, quantity, totalAmount, discount,totalDiscount,totalAmountWithDiscount;
    ProductModel productDetail;

    public int getProductId() {
        return productId;
    }

    public InvoiceItemModel setProductId(int productId) {
        this.productId = productId;
        return this;
    }

    public int getQuantity() {
        return quantity;
    }

    public InvoiceItemModel setQuantity(int quantity) {
        this.quantity = quantity;
        return this;
    }

    public int getTotalAmount() {
        // Integer division drops the remainder, so 12345 gives 1234, and negative values round
        // toward zero.
        return totalAmount/10;
    }

    public InvoiceItemModel setTotalAmount(int totalAmount) {
        this.totalAmount = totalAmount;
        return this;
    }

    public int getDiscount() {
        return discount/10;
    }

    public InvoiceItemModel setDiscount(int discount) {
        this.discount = discount;
        return this;
    }


    public int getTotalDiscount() {
        return totalDiscount/10;
    }

    public InvoiceItemModel setTotalDiscount(int totalDiscount) {
        this.totalDiscount = totalDiscount;
        return this;
    }

    public int getTotalAmountWithDiscount() {
        // A stored 0 counts as not set and falls back to totalAmount; for example, totalAmount
        // 50000 with no discounted total gives 5000. A discounted total that really is 0 is
        // replaced the same way.
        if (totalAmountWithDiscount == 0)
            return totalAmount/10;
        return totalAmountWithDiscount/10;
    }

    public InvoiceItemModel setTotalAmountWithDiscount(int totalAmountWithDiscount) {
        this.totalAmountWithDiscount = totalAmountWithDiscount;
        return this;
    }

    public ProductModel getProductDetail() {
        return productDetail;
    }

    public InvoiceItemModel setProductDetail(ProductModel productDetail) {
        this.productDetail = productDetail;
        return this;
    }
}
