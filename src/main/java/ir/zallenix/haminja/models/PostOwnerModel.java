/*
 * Holds a person's numeric id and first and last name as a Serializable value with chained
 * setters; nothing is derived, so names are returned exactly as set and are null until then.
 */
package ir.zallenix.haminja.models;

import java.io.Serializable;

public class PostOwnerModel implements Serializable {
    int id;
    String firstName, lastName;

    public int getId() {
        return id;
    }

    public PostOwnerModel setId(int id) {
        this.id = id;
        return this;
    }

    public String getFirstName() {
        return firstName;
    }

    public PostOwnerModel setFirstName(String firstName) {
        this.firstName = firstName;
        return this;
    }

    public String getLastName() {
        return lastName;
    }

    public PostOwnerModel setLastName(String lastName) {
        this.lastName = lastName;
        return this;
    }
}
