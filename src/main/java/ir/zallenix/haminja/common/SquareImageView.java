/*
 * An image view that passes its width measure spec for both dimensions, so it is measured square
 * along its width.
 */
package ir.zallenix.haminja.common;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class SquareImageView extends AppCompatImageView {

    public SquareImageView(Context context) {
        super(context);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // The incoming height spec is ignored, so the height follows the width's constraint.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec); // Snap to width
    }
}
