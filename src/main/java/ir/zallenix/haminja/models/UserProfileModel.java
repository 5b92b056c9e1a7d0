/*
 * Holds a user's id, first and family names and an optional photo. setName and setFamily return
 * the same object so edits chain, and the nested Photo carries only the image URL.
 */
package ir.zallenix.haminja.models;

public class UserProfileModel {
    int id;
    String name, family;
    Photo photo;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public UserProfileModel setName(String name) {
        this.name = name;
        return this;
    }

    public String getFamily() {
        return family;
    }

    public UserProfileModel setFamily(String family) {
        this.family = family;
        return this;
    }

    /**
     * Null when the user has no photo.
     */
    public Photo getPhoto() {
        return photo;
    }

    public static class Photo {
        String url;

        public String getUrl() {
            return url;
        }
    }
}
