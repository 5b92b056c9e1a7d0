/*
 * Holds one address entry: a numeric id and city id, plus title, address text, postal code and
 * location. Every setter returns the same instance so calls can be chained, and the class is
 * Serializable so it can be written out with Java serialization.
 */
package ir.zallenix.haminja.models;

import java.io.Serializable;

public class AddressModel implements Serializable {
    int id;
    int cityId;
    /**
     * Postal code and location are plain strings, so no format or range is checked here, and
     * whatever is set is returned unchanged; each stays null until set.
     */
    String title, address,postalCode, location;

    public int getId() {
        return id;
    }

    public AddressModel setId(int id) {
        this.id = id;
        return this;
    }

    public int getCityId() {
        return cityId;
    }

    public AddressModel setCityId(int cityId) {
        this.cityId = cityId;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public AddressModel setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getAddress() {
        return address;
    }

    public AddressModel setAddress(String address) {
        this.address = address;
        return this;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public AddressModel setPostalCode(String postalCode) {
        this.postalCode = postalCode;
        return this;
    }

    public String getLocation() {
        return location;
    }

    public AddressModel setLocation(String location) {
        this.location = location;
        return this;
    }
}
