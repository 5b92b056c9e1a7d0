/*
 * Serializable image entry pairing a title with a ProductFileModel, and exposing the wrapped
 * file's URL directly.
 */
package ir.zallenix.haminja.models.product;

import java.io.Serializable;

public class ProductImageModel implements Serializable {
    String title;
    ProductFileModel file;

    /**
     * Returns null rather than throwing when no file is set, so callers must handle a missing URL.
     */
    public String getUrl() {
        return file != null ? file.getUrl() : null;
    }

    public String getTitle() {
        return title;
    }

    public ProductImageModel setTitle(String title) {
        this.title = title;
        return this;
    }

    public ProductFileModel getFile() {
        return file;
    }

    public ProductImageModel setFile(ProductFileModel file) {
        this.file = file;
        return this;
    }

}
