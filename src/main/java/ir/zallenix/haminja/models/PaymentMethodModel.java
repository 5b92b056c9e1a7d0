/*
 * Carries one payment method's id, title and description. It implements Serializable so instances
 * can go through Java serialization, and each setter returns this for chaining.
 */
package ir.zallenix.haminja.models;

import java.io.Serializable;

public class PaymentMethodModel implements Serializable {
    /**
     * Package-private, so code in this package can also read these directly.
     */
    int id;
    String title;
    String description;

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
