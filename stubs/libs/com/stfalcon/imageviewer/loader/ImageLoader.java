// Stand-in for com.github.stfalcon:stfalcon-imageviewer, which no registry serves: loads one
// image of the viewer into its page.
package com.stfalcon.imageviewer.loader;

import android.widget.ImageView;

public interface ImageLoader<T> {

    void loadImage(ImageView imageView, T image);
}
