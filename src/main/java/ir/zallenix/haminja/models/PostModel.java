/*
 * Holds one post with its view, comment and like counters, its text and creation time, its
 * attached file, its organization and its author. setText, setRating and setLiked return the same
 * object, so edits can be chained.
 */
package ir.zallenix.haminja.models;

import ir.zallenix.haminja.models.org.OrganizationModel;

import java.io.Serializable;

/**
 * liked is 1 when the user likes the post and 0 otherwise; rating is the like count.
 */
public class PostModel implements Serializable {
    int id, view, commentsCount, rating, liked;
    /**
     * Named created_at after its JSON key; getCreatedAt exposes it.
     */
    String text, created_at;
    FileModel file;
    OrganizationModel organization;
    PostOwnerModel person;

    public int getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public PostModel setText(String text) {
        this.text = text;
        return this;
    }

    public FileModel getFile() {
        return file;
    }

    public OrganizationModel getOrganization() {
        return organization;
    }

    public PostOwnerModel getPerson() {
        return person;
    }

    public int getView() {
        return view;
    }

    public int getCommentsCount() {
        return commentsCount;
    }

    public int getRating() {
        return rating;
    }

    /**
     * Nothing here keeps rating in step with liked; each setter changes only its own field.
     */
    public PostModel setRating(int rating) {
        this.rating = rating;
        return this;
    }

    public int getLiked() {
        return liked;
    }

    public PostModel setLiked(int liked) {
        this.liked = liked;
        return this;
    }

    public String getCreatedAt() {
        return created_at;
    }
}
