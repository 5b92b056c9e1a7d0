package ir.zallenix.haminja.models;

/**
 * mobile, manager and address are optional and stay null when the reply leaves them out.
 */
public class RegisterBaseModel {
    String name, mobile, manager, address;

    public String getName() {
        return name;
    }

    public String getMobile() {
        return mobile;
    }

    public String getManager() {
        return manager;
    }

    public String getAddress() {
        return address;
    }
}
