// Stand-in for com.github.stfalcon:chatkit, which no registry serves: the sender of a message.
package com.stfalcon.chatkit.commons.models;

public interface IUser {

    String getId();

    String getName();

    /**
     * Avatar url, or null for none.
     */
    String getAvatar();
}
