// Stand-in for com.github.stfalcon:chatkit, which no registry serves: loads avatars into the
// message rows.
package com.stfalcon.chatkit.commons;

import android.widget.ImageView;

public interface ImageLoader {

    void loadImage(ImageView imageView, String url, Object payload);
}
