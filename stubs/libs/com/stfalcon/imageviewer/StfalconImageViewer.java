// Stand-in for com.github.stfalcon:stfalcon-imageviewer, which no registry serves: a full-screen
// dialog with a ViewPager of the images, each loaded through the given ImageLoader, optionally
// zoomable (gesture-views), dismissed by back or, when allowed, by a vertical fling.
package com.stfalcon.imageviewer;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.alexvasilkov.gestures.GestureController;
import com.alexvasilkov.gestures.State;
import com.alexvasilkov.gestures.views.GestureImageView;
import com.stfalcon.imageviewer.loader.ImageLoader;

import java.util.List;

public class StfalconImageViewer<T> {

    private final Builder<T> builder;
    private Dialog dialog;

    private StfalconImageViewer(Builder<T> builder) {
        this.builder = builder;
    }

    public void show() {
        show(true);
    }

    /**
     * The images list is read now, so items added after build() are shown too.
     */
    public void show(boolean animate) {
        final Context context = builder.context;
        dialog = new Dialog(context, builder.hiddenStatusBar
                ? android.R.style.Theme_Black_NoTitleBar_Fullscreen
                : android.R.style.Theme_Black_NoTitleBar);
        if (builder.hiddenStatusBar && dialog.getWindow() != null)
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        final ViewPager pager = new ViewPager(context);
        pager.setBackgroundColor(Color.BLACK);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return builder.images.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView imageView;
                if (builder.zooming) {
                    GestureImageView gestureView = new GestureImageView(context);
                    gestureView.getController().enableScrollInViewPager(pager);
                    imageView = gestureView;
                } else {
                    imageView = new ImageView(context);
                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                }
                container.addView(imageView, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                builder.loader.loadImage(imageView, builder.images.get(position));
                return imageView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });

        FrameLayout root = new SwipeFrame(context, pager);
        root.addView(pager, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        dialog.setContentView(root);
        dialog.show();

        if (animate)
            animateOpening(pager);
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
    }

    // Grows the pager from the transition view's place on screen, or fades it in without one.
    private void animateOpening(final ViewPager pager) {
        final ImageView from = builder.transitionView;
        if (from == null || !from.isAttachedToWindow()) {
            pager.setAlpha(0f);
            pager.animate().alpha(1f).setDuration(200).start();
            return;
        }
        pager.post(new Runnable() {
            @Override
            public void run() {
                if (pager.getWidth() == 0 || pager.getHeight() == 0)
                    return;
                int[] source = new int[2];
                int[] target = new int[2];
                from.getLocationOnScreen(source);
                pager.getLocationOnScreen(target);
                pager.setPivotX(0);
                pager.setPivotY(0);
                pager.setScaleX((float) from.getWidth() / pager.getWidth());
                pager.setScaleY((float) from.getHeight() / pager.getHeight());
                pager.setTranslationX(source[0] - target[0]);
                pager.setTranslationY(source[1] - target[1]);
                pager.animate().scaleX(1f).scaleY(1f).translationX(0).translationY(0).setDuration(250).start();
            }
        });
    }

    private class SwipeFrame extends FrameLayout {
        private final GestureDetector detector;

        SwipeFrame(Context context, final ViewPager pager) {
            super(context);
            detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    float min = 1000 * getResources().getDisplayMetrics().density;
                    if (Math.abs(velocityY) > min && Math.abs(velocityY) > 2 * Math.abs(velocityX)
                            && !isZoomed(pager)) {
                        dismiss();
                        return true;
                    }
                    return false;
                }
            });
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            if (builder.swipeToDismiss)
                detector.onTouchEvent(event);
            return super.dispatchTouchEvent(event);
        }

        private boolean isZoomed(ViewPager pager) {
            for (int i = 0; i < pager.getChildCount(); i++) {
                View child = pager.getChildAt(i);
                if (child instanceof GestureImageView && child.getLeft() - pager.getScrollX() == 0) {
                    GestureController controller = ((GestureImageView) child).getController();
                    State state = controller.getState();
                    return state.getZoom() > controller.getStateController().getFitZoom(state) * 1.01f;
                }
            }
            return false;
        }
    }

    public static class Builder<T> {
        private final Context context;
        private final List<T> images;
        private final ImageLoader<T> loader;
        private boolean hiddenStatusBar;
        private boolean zooming = true;
        private boolean swipeToDismiss = true;
        private ImageView transitionView;

        public Builder(Context context, List<T> images, ImageLoader<T> imageLoader) {
            this.context = context;
            this.images = images;
            this.loader = imageLoader;
        }

        public Builder<T> withHiddenStatusBar(boolean value) {
            hiddenStatusBar = value;
            return this;
        }

        public Builder<T> allowZooming(boolean value) {
            zooming = value;
            return this;
        }

        public Builder<T> allowSwipeToDismiss(boolean value) {
            swipeToDismiss = value;
            return this;
        }

        /**
         * The viewer opens growing from this view.
         */
        public Builder<T> withTransitionFrom(ImageView imageView) {
            transitionView = imageView;
            return this;
        }

        public StfalconImageViewer<T> build() {
            return new StfalconImageViewer<>(this);
        }

        public StfalconImageViewer<T> show() {
            return show(true);
        }

        public StfalconImageViewer<T> show(boolean animate) {
            StfalconImageViewer<T> viewer = build();
            viewer.show(animate);
            return viewer;
        }
    }
}
