/*
 * Holds a logo's URL; Serializable so a serialized OrganizationModel can include it.
 */
package ir.zallenix.haminja.models.org;

import java.io.Serializable;

public class Logo implements Serializable {
    String url;

    public String getUrl() {
        return url;
    }

    public Logo setUrl(String url) {
        this.url = url;
        return this;
    }
}
