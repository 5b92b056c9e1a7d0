/*
 * One item of a past order, with title, description, quantity, discount percent and money amounts,
 * all stored as plain ints. Money getters for price, total, discount total and discounted total
 * divide the stored value by 10 with integer division. Id, quantity and discount percent are
 * returned as stored. Setters keep values unchanged and return the same instance.
 */
package ir.zallenix.haminja.models.order;

import java.io.Serializable;

public class OrderItemModel implements Serializable {
    /**
     * Unset ints read as 0, so an unset money field simply reads as 0.
     */
    int id,discountPercent,price,quantity,totalDiscount,totalAmountWithDiscount,totalAmount;
    String title,description;


    public int getId() {
        return id;
    }

    public int getDiscountPercent() {
        // A plain percent with no scaling, unlike the money getters.
        return discountPercent;
    }

    public int getPrice() {
        // The remainder is dropped, so a stored price of 25009 reads as 2500.
        return price/10;
    }

    public int getQuantity() {
        return quantity;
    }

    public int getTotalDiscount() {
        return totalDiscount/10;
    }


    public int getTotalAmountWithDiscount() {
        return totalAmountWithDiscount/10;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public OrderItemModel setId(int id) {
        this.id = id;
        return this;
    }

    public OrderItemModel setDiscountPercent(int discountPercent) {
        this.discountPercent = discountPercent;
        return this;
    }

    public OrderItemModel setPrice(int price) {
        this.price = price;
        return this;
    }

    public OrderItemModel setQuantity(int quantity) {
        this.quantity = quantity;
        return this;
    }

    public OrderItemModel setTotalDiscount(int totalDiscount) {
        this.totalDiscount = totalDiscount;
        return this;
    }

    public OrderItemModel setTotalAmountWithDiscount(int totalAmountWithDiscount) {
        this.totalAmountWithDiscount = totalAmountWithDiscount;
        return this;
    }

    public OrderItemModel setTitle(String title) {
        this.title = title;
        return this;
    }

    public OrderItemModel setDescription(String description) {
        this.description = description;
        return this;
    }

    public int getTotalAmount() {
        // Same divide by 10 as the other money getters, so setTotalAmount must be given the
        // undivided value.
        return totalAmount/10;
    }

    public OrderItemModel setTotalAmount(int totalAmount) {
        this.totalAmount = totalAmount;
        return this;
    }
}
