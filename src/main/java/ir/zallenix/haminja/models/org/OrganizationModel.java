/*
 * Holds one business: its ids, privacy level, names and description, contact fields, market flag,
 * and nested logo, role, post and referring organization. Only id, name, logo and role have
 * setters, each returning the same object so calls chain; every other field has only a getter.
 */
package ir.zallenix.haminja.models.org;

import ir.zallenix.haminja.models.PostModel;

import java.io.Serializable;

/**
 * Serializable so it travels whole in intent extras; DbHelper also stores it as Gson JSON.
 * location is "lat,lng". A privacy of 3 means the card that asks the owner to upgrade.
 */
public class OrganizationModel implements Serializable {
    int id, privacy, profileId, ownerId;
    String name, nickname, description;
    String mobile, phone, email, site, address, location;
    boolean market;
    Logo logo;
    OrgRoleModel role;
    PostModel post;
    /**
     * A nested organization of the same type; Java serialization writes the whole chain of
     * references along with this object.
     */
    OrganizationModel reference;

    /**
     * Explicit no-arg constructor; with the chaining setters a caller can build one in a single
     * expression, such as new OrganizationModel().setId(13).setName(name).
     */
    public OrganizationModel() {
    }

    public int getId() {
        return id;
    }

    public OrganizationModel setId(int id) {
        this.id = id;
        return this;
    }

    public String getName() {
        return name;
    }

    public OrganizationModel setName(String name) {
        this.name = name;
        return this;
    }

    public String getNickname() {
        return nickname;
    }

    public String getDescription() {
        return description;
    }

    public Logo getLogo() {
        return logo;
    }

    public OrganizationModel setLogo(Logo logo) {
        this.logo = logo;
        return this;
    }

    public OrgRoleModel getRole() {
        return role;
    }

    public OrganizationModel setRole(OrgRoleModel role) {
        this.role = role;
        return this;
    }

    public int getPrivacy() {
        return privacy;
    }

    public int getProfileId() {
        return profileId;
    }

    public int getOwnerId() {
        return ownerId;
    }

    public PostModel getPost() {
        return post;
    }

    public OrganizationModel getReference() {
        return reference;
    }

    public String getMobile() {
        return mobile;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    public String getSite() {
        return site;
    }

    public String getAddress() {
        return address;
    }

    public String getLocation() {
        return location;
    }

    /**
     * Market organizations open the shop screen instead of the profile.
     */
    public boolean isMarket() {
        return market;
    }
}
