/*
 * Draws a stroked arc for a progress value clamped to 0..100, starting at the top and sweeping
 * clockwise, with a centred label; stroke width and text size are set in dp and converted with the
 * display density. Every setter invalidates the view so the next frame redraws.
 */
package progressviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A progress arc, 0 to 100, in its progress colour, with a text in the middle.
 */
public class CircleProgressBar extends View {
    private int progress;
    private String text = "";
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(8 * getResources().getDisplayMetrics().density);
        arcPaint.setColor(Color.DKGRAY);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(20 * getResources().getDisplayMetrics().density);
    }

    public void setProgress(int progress) {
        // Out-of-range values are clamped, e.g. 150 becomes 100 and -5 becomes 0.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public void setText(String text, int colour) {
        this.text = text;
        textPaint.setColor(colour);
        invalidate();
    }

    public void setProgressColor(int colour) {
        arcPaint.setColor(colour);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Insetting by half the stroke keeps the whole stroke inside the view; at density 2 the
        // stroke is 16 px and the inset 8 px.
        float inset = arcPaint.getStrokeWidth() / 2;
        arcBounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        // -90 degrees is twelve o'clock; the float division gives e.g. 33 * 360 / 100f = 118.8
        // degrees, and 100 gives a full circle.
        canvas.drawArc(arcBounds, -90, progress * 360 / 100f, false, arcPaint);
        // ascent is negative, so subtracting ascent and descent and halving puts the baseline
        // where the text's middle meets the view's middle.
        canvas.drawText(text, getWidth() / 2f, (getHeight() - textPaint.ascent() - textPaint.descent()) / 2, textPaint);
    }
}
