/*
 * A read-only comment entry whose getters add display fallbacks.
 */
package ir.zallenix.haminja.models.order;

public class CommentModel {
    String created_at, role, comment, roleTitle, transitionTitle;

    /**
     * When isYou holds, a fixed label replaces roleTitle.
     */
    public String getRoleTitle() {
        if (isYou())
            return "شما";
        return roleTitle;
    }


    public String getTransitionTitle() {
        return transitionTitle;
    }

    public String getComment() {
        // A null comment is shown as two dashes.
        return comment == null ? "--" : comment;
    }

    public String getRole() {
        return role;
    }

    /**
     * Is true only for the roles user and recipientUser; role must not be null.
     */
    public boolean isYou(){
        return role.equals("user") || role.equals("recipientUser");
    }

    public String getCreatedAt() {
        return created_at;
    }
}
