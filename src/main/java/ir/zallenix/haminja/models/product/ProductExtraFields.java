/*
 * Serializable id, title and description triple that ProductModel uses for its root category,
 * brand and unit references.
 */
package ir.zallenix.haminja.models.product;

import java.io.Serializable;

public class ProductExtraFields implements Serializable {
    int id;
    String title;
    String description;

    public int getId() {
        return id;
    }

    /**
     * Setters return this, so callers can chain several assignments on one instance.
     */
    public ProductExtraFields setId(int id) {
        this.id = id;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public ProductExtraFields setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public ProductExtraFields setDescription(String description) {
        this.description = description;
        return this;
    }
}
