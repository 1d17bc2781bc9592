package it.valsavik.ambrogiocore.library.robot.programmer.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The programming progress bar: a bar filled to the progress (0 to 1) in the step's colour. In the
 * undefined state, while the amount is not known yet, the whole bar is striped instead. The
 * setters may be called from any thread.
 */
public class Progress extends View {

    private static final int HEIGHT_DP = 12;

    private volatile float progress;
    private volatile boolean undefined;
    private volatile int color = Color.GRAY;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Progress(Context context) {
        super(context);
    }

    public Progress(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setProgress(float progress) {
        this.progress = progress;
        postInvalidate();
    }

    public float getProgress() {
        return progress;
    }

    public void setColor(int color) {
        this.color = color;
        postInvalidate();
    }

    public void setUndefined(boolean undefined) {
        this.undefined = undefined;
        postInvalidate();
    }

    /**
     * Empty and defined again.
     */
    public void reset() {
        progress = 0;
        undefined = false;
        postInvalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = Math.round(HEIGHT_DP * getResources().getDisplayMetrics().density);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth(), h = getHeight();
        paint.setColor(0xFFE0E0E0);
        canvas.drawRect(0, 0, w, h, paint);
        paint.setColor(color);
        if (undefined) {
            // stripes as wide as the bar is high, one every two
            for (int x = 0; x < w; x += 2 * h) {
                canvas.drawRect(x, 0, Math.min(x + h, w), h, paint);
            }
        } else {
            canvas.drawRect(0, 0, w * Math.max(0f, Math.min(1f, progress)), h, paint);
        }
    }
}
