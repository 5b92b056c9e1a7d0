/*
 * Describes a chat participant as a ChatKit IUser, keeping id, names and the online flag all as
 * strings.
 */
package ir.zallenix.haminja.models;

import com.stfalcon.chatkit.commons.models.IUser;

import java.io.Serializable;

public class SupportPersonModel implements Serializable , IUser {
    String id,firstName,lastName,is_online;

    @Override
    public String getId() {
        return id;
    }

    /**
     * ChatKit shows this value, which is the first name only; getFullName is the variant that
     * includes the last name.
     */
    @Override
    public String getName() {
        return firstName;
    }

    /**
     * No avatar is held, so null is always returned.
     */
    @Override
    public String getAvatar() {
        return null;
    }

    public SupportPersonModel setId(String id) {
        this.id = id;
        return this;
    }

    public String getFirstName() {
        return firstName;
    }

    public SupportPersonModel setFirstName(String firstName) {
        this.firstName = firstName;
        return this;
    }

    public String getLastname() {
        return lastName;
    }

    public SupportPersonModel setLastname(String lastName) {
        this.lastName = lastName;
        return this;
    }

    public String getIs_online() {
        return is_online;
    }

    public SupportPersonModel setIs_online(String is_online) {
        this.is_online = is_online;
        return this;
    }

    /**
     * Joins first and last name with one space; a null part is written as the text null by string
     * concatenation.
     */
    public String getFullName(){
        return firstName+" "+lastName;
    }
}
