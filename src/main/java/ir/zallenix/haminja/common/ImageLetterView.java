package ir.zallenix.haminja.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.Glide;

/**
 * Shows the image at a URL (http, file, content or android.resource) cropped to a circle. With
 * no URL, and while the image loads or when it fails, it shows the first letter of the name on a
 * coloured disc.
 */
public class ImageLetterView extends AppCompatImageView {

    private static final int[] COLORS = {
            0xFFE57373, 0xFFF06292, 0xFFBA68C8, 0xFF9575CD, 0xFF7986CB, 0xFF64B5F6,
            0xFF4DB6AC, 0xFF81C784, 0xFFFFB74D, 0xFFFF8A65, 0xFFA1887F, 0xFF90A4AE};

    public ImageLetterView(Context context) {
        super(context);
    }

    public ImageLetterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageLetterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setValue(String url, String name) {
        setValue(url, name, 0);
    }

    /**
     * letterSize is the letter's text size in sp; 0 sizes it to the view.
     */
    public void setValue(String url, String name, int letterSize) {
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, letterSize, getResources().getDisplayMetrics());
        LetterDrawable letter = new LetterDrawable(name, textSize);
        if (url == null || url.length() == 0) {
            Glide.with(this).clear(this);
            setImageDrawable(letter);
            return;
        }
        Glide.with(this)
                .load(Uri.parse(url))
                .placeholder(letter)
                .error(letter)
                .circleCrop()
                .into(this);
    }

    private static class LetterDrawable extends Drawable {
        private final Paint discPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final String letter;
        private final float textSize;

        LetterDrawable(String name, float textSize) {
            String trimmed = name == null ? "" : name.trim();
            letter = trimmed.length() == 0 ? "" : trimmed.substring(0, trimmed.offsetByCodePoints(0, 1)).toUpperCase();
            this.textSize = textSize;
            discPaint.setColor(COLORS[(trimmed.hashCode() & 0x7fffffff) % COLORS.length]);
            textPaint.setColor(Color.WHITE);
            textPaint.setTextAlign(Paint.Align.CENTER);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            float radius = Math.min(b.width(), b.height()) / 2f;
            canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), radius, discPaint);
            textPaint.setTextSize(textSize > 0 ? textSize : radius);
            // Centres the glyphs vertically around the middle of the disc
            float y = b.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2f;
            canvas.drawText(letter, b.exactCenterX(), y, textPaint);
        }

        @Override
        public void setAlpha(int alpha) {
            discPaint.setAlpha(alpha);
            textPaint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            discPaint.setColorFilter(colorFilter);
            textPaint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
