/*
 * A shipping option with id, title, description, cost and minimum order amount. Cost and minimum
 * amount are stored raw and read back divided by 10, and setters return the same instance.
 */
package ir.zallenix.haminja.models.order;

import java.io.Serializable;

public class ShippingMethodModel implements Serializable {
    int id, cost,minOrderAmount;
    String title,description;

    public int getId() {
        return id;
    }

    public ShippingMethodModel setId(int id) {
        this.id = id;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public ShippingMethodModel setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public ShippingMethodModel setDescription(String description) {
        this.description = description;
        return this;
    }

    public int getCost() {
        // Uses integer division, so a stored cost of 15005 gives 1500; setCost and
        // setMinOrderAmount take the undivided value.
        return cost/10;
    }

    public ShippingMethodModel setCost(int cost) {
        this.cost = cost;
        return this;
    }


    public int getMinOrderAmount() {
        return minOrderAmount/10;
    }

    public ShippingMethodModel setMinOrderAmount(int minOrderAmount) {
        this.minOrderAmount = minOrderAmount;
        return this;
    }

}
