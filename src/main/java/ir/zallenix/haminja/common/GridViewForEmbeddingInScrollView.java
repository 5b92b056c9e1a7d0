package ir.zallenix.haminja.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class GridViewForEmbeddingInScrollView extends GridView {

    public GridViewForEmbeddingInScrollView(Context context) {
        super(context);
    }

    public GridViewForEmbeddingInScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridViewForEmbeddingInScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * MeasureSpec keeps the mode in the top two bits, so the size is shifted right; a full
     * Integer.MAX_VALUE would spill into those bits.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measure with a huge AT_MOST height so every row is laid out inside the enclosing scroll view
        int heightMeasSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 4, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, heightMeasSpec);
    }
}
