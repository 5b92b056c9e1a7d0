package ir.zallenix.haminja.models;

/**
 * isNewUser is 0 for a mobile number that already belongs to a user, whose names then come along.
 */
public class OwnerValidateModel {
    int isNewUser;
    String firstName, lastName;

    public int getIsNewUser() {
        return isNewUser;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }
}
