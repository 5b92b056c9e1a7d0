package ir.zallenix.haminja.common;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Keeps a focused field in a bottom sheet above the soft keyboard: while the keyboard is shown
 * the content view gets a bottom padding as tall as the keyboard, and loses it when it hides.
 * The listener goes with the content view's window and is removed when the view is detached.
 */
public class KeyboardUtil {
    private final Activity activity;
    private final View contentView;
    private final int initialPaddingBottom;

    private final ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            Rect r = new Rect();
            contentView.getWindowVisibleDisplayFrame(r);
            int height = activity.getResources().getDisplayMetrics().heightPixels;
            int bottom = initialPaddingBottom + Math.max(height - r.bottom, 0);
            if (contentView.getPaddingBottom() != bottom)
                contentView.setPadding(contentView.getPaddingLeft(), contentView.getPaddingTop(),
                        contentView.getPaddingRight(), bottom);
        }
    };

    public KeyboardUtil(Activity act, View contentView) {
        this.activity = act;
        this.contentView = contentView;
        this.initialPaddingBottom = contentView.getPaddingBottom();
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);
        contentView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                v.getViewTreeObserver().removeOnGlobalLayoutListener(onGlobalLayoutListener);
            }
        });
    }
}
