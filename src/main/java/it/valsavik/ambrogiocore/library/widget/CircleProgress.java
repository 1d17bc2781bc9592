/*
 * Draws one of three download states in a square centred in the padded area. setProgress stores
 * the value and invalidates, and onDraw picks the state from it on each pass. The two ring paints
 * and the mark paint are set up once in init with a stroke of 3 dp. The mark path and bounds are
 * reused between draws rather than allocated in onDraw.
 */
package it.valsavik.ambrogiocore.library.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import it.valsavik.ambrogiocore.R;

/**
 * A download state drawn as a circle. A negative progress (-1) means not downloaded and shows an
 * arrow, 0..1 is the part downloaded drawn as an arc, and 1 is done, a full disc with a tick.
 */
public class CircleProgress extends View {

    /**
     * Starts at -1, so a fresh view shows the not-downloaded arrow until setProgress is called.
     */
    private float progress = -1.0f;
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mainPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private final Path mark = new Path();

    public CircleProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @SuppressWarnings("deprecation")
    private void init() {
        // 3 dp in pixels; at density 2 the stroke is 6 px.
        float stroke = 3 * getResources().getDisplayMetrics().density;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(stroke);
        ringPaint.setColor(0xFFD0D0D0);
        mainPaint.setStyle(Paint.Style.STROKE);
        mainPaint.setStrokeWidth(stroke);
        mainPaint.setStrokeCap(Paint.Cap.ROUND);
        mainPaint.setColor(getResources().getColor(R.color.ac_main_color));
        markPaint.setStyle(Paint.Style.STROKE);
        markPaint.setStrokeWidth(stroke);
        markPaint.setStrokeCap(Paint.Cap.ROUND);
        markPaint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float stroke = mainPaint.getStrokeWidth();
        // The stroke is taken off so the ring's outer half fits inside the view. For example, a
        // 100x60 px view with no padding and a 6 px stroke gives size 54 and r 27, so the outer
        // edge lies at 30 px from the centre, exactly half the 60 px height; a view too small for
        // the stroke draws nothing.
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom()) - stroke;
        if (size <= 0) return;
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float r = size / 2f;
        bounds.set(cx - r, cy - r, cx + r, cy + r);
        // The path is cleared each draw because both the done and the arrow branches append to it.
        mark.reset();

        // Any value of 1 or more counts as done, so progress overshooting 1 still draws the tick.
        if (progress >= 1.0f) {
            // done: full disc with a tick
            mainPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            canvas.drawCircle(cx, cy, r, mainPaint);
            // The style goes back to STROKE because mainPaint is shared with the arc branch, which
            // would otherwise draw a filled wedge.
            mainPaint.setStyle(Paint.Style.STROKE);
            // The tick is white so it stands out on the filled disc; the arrow branch sets the
            // colour back each time.
            markPaint.setColor(0xFFFFFFFF);
            mark.moveTo(cx - r * 0.45f, cy);
            mark.lineTo(cx - r * 0.1f, cy + r * 0.35f);
            mark.lineTo(cx + r * 0.45f, cy - r * 0.3f);
        } else if (progress >= 0.0f) {
            // downloading: the arc grows clockwise from the top
            canvas.drawCircle(cx, cy, r, ringPaint);
            // Angles run clockwise from 3 o'clock, so -90 starts at the top; progress 0.25 sweeps
            // 90 degrees to the 3 o'clock point.
            canvas.drawArc(bounds, -90, 360 * progress, false, mainPaint);
            // Returns early so the empty mark path is not drawn in this state.
            return;
        } else {
            // not downloaded: a downward arrow in the ring
            canvas.drawCircle(cx, cy, r, ringPaint);
            markPaint.setColor(mainPaint.getColor());
            mark.moveTo(cx, cy - r * 0.5f);
            mark.lineTo(cx, cy + r * 0.45f);
            mark.moveTo(cx - r * 0.35f, cy + r * 0.1f);
            mark.lineTo(cx, cy + r * 0.45f);
            mark.lineTo(cx + r * 0.35f, cy + r * 0.1f);
        }
        canvas.drawPath(mark, markPaint);
    }
}
