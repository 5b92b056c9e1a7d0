/*
 * A payment option with an id, title and description, Serializable and with chained setters. No
 * value is derived or checked, so what is set is exactly what is read.
 */
package ir.zallenix.haminja.models.order;

import java.io.Serializable;

public class PaymentMethodModel implements Serializable {
    int id;
    String title,description;

    public int getId() {
        return id;
    }

    public PaymentMethodModel setId(int id) {
        this.id = id;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public PaymentMethodModel setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public PaymentMethodModel setDescription(String description) {
        this.description = description;
        return this;
    }
}
