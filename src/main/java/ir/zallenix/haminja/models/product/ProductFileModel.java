/*
 * Serializable record of a file's id and URL string; ProductImageModel wraps one and reads its URL
 * through getUrl.
 */
package ir.zallenix.haminja.models.product;

import java.io.Serializable;

public class ProductFileModel implements Serializable {
    int id;
    String url;

    public int getId() {
        return id;
    }

    public ProductFileModel setId(int id) {
        this.id = id;
        return this;
    }

    public String getUrl() {
        return url;
    }

    public ProductFileModel setUrl(String url) {
        this.url = url;
        return this;
    }
}
