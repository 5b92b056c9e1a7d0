/*
 * Serializable holder for a brand's id, title, description and logo string, with getters and
 * setters that return the same object so several fields can be set in one chained expression.
 */
package ir.zallenix.haminja.models.product;

import java.io.Serializable;

public class BrandModel implements Serializable {
    /**
     * Fields are package-private, so classes in this package can read or write them without the
     * setters.
     */
    int id;
    String title;
    String description;
    String logo;

    public int getId() {
        return id;
    }

    public BrandModel setId(int id) {
        this.id = id;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public BrandModel setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public BrandModel setDescription(String description) {
        this.description = description;
        return this;
    }

    public String getLogo() {
        return logo;
    }

    public BrandModel setLogo(String logo) {
        this.logo = logo;
        return this;
    }
}
