/*
 * Serializable holder pairing an integer id with a string tag; each setter returns the same
 * instance so calls can be chained.
 */
package ir.zallenix.haminja.models.org;

import java.io.Serializable;

public class OrgRoleModel implements Serializable {
    private int id;
    private String tag;

    public String getTag() {
        return tag;
    }

    public OrgRoleModel setTag(String tag) {
        this.tag = tag;
        return this;
    }

    public int getId() {
        return id;
    }

    public OrgRoleModel setId(int id) {
        this.id = id;
        return this;
    }
}
