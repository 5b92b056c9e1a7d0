/*
 * An id and a name, with no setters; fields are read-only from outside the class.
 */
package ir.zallenix.haminja.models;

public class StateCityModel {
    int id;
    String name;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
