package it.valsavik.ambrogiocore.application.view.drive;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import it.valsavik.ambrogiocore.R;

/**
 * The drive controls: a knob dragged along a horizontal track steers, -1 full left to 1 full
 * right, and springs back to the centre when released. With tilt steering on, the knob follows
 * updateNormalizedPosition instead of the finger. The pause and charge buttons are its own; the
 * spiral button is the sibling ac_joystick_spiral_button of the layout that holds it.
 */
public class JoystickLayout extends RelativeLayout {

    private static final long RETURN_DURATION = 150;

    private JoystickDelegate delegate;
    private View track, knob;
    private boolean accelerometer;
    private char direction = 'C';

    public interface JoystickDelegate {
        /**
         * 'L', 'R' or 'C' (centre), told when the knob crosses to another side.
         */
        void joystickDirection(char dir);

        void joystickPausePressed();

        void joystickChargePressed();

        void joystickSpiralPressed();

        /**
         * The knob position, -1 (full left) to 1 (full right).
         */
        void joystickDirectionPercentage(float percentage);

        void joystickAccelerometerStateChanged(boolean state);
    }

    public JoystickLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        inflate(context, R.layout.view_joystick, this);
        track = findViewById(R.id.ac_joystick_track);
        knob = findViewById(R.id.ac_joystick_knob);

        track.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (accelerometer) return false;
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        float half = travel();
                        if (half > 0) {
                            float x = (event.getX() - track.getWidth() / 2f) / half;
                            moveTo(Math.max(-1f, Math.min(1f, x)), false);
                        }
                        return true;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        moveTo(0, true);
                        return true;
                }
                return false;
            }
        });

        findViewById(R.id.ac_joystick_pause_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (delegate != null) delegate.joystickPausePressed();
            }
        });
        findViewById(R.id.ac_joystick_charge_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (delegate != null) delegate.joystickChargePressed();
            }
        });
        ((CompoundButton) findViewById(R.id.ac_joystick_tilt_toggle)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                accelerometer = isChecked;
                if (delegate != null) delegate.joystickAccelerometerStateChanged(isChecked);
                // Leaving tilt steering stops the turn.
                if (!isChecked) moveTo(0, true);
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (getParent() instanceof ViewGroup) {
            View spiral = ((ViewGroup) getParent()).findViewById(R.id.ac_joystick_spiral_button);
            if (spiral != null) {
                spiral.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (delegate != null) delegate.joystickSpiralPressed();
                    }
                });
            }
        }
    }

    public void setDelegate(JoystickDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Moves the knob to x, -1 to 1, while tilt steering is on; otherwise the finger steers and
     * the call is ignored.
     */
    public void updateNormalizedPosition(float x, boolean animated) {
        if (accelerometer) moveTo(Math.max(-1f, Math.min(1f, x)), animated);
    }

    /**
     * Half the distance the knob's centre can travel.
     */
    private float travel() {
        return (track.getWidth() - knob.getWidth()) / 2f;
    }

    private void moveTo(float x, boolean animated) {
        float tx = x * travel();
        if (animated) knob.animate().translationX(tx).setDuration(RETURN_DURATION).start();
        else knob.setTranslationX(tx);

        char dir = x < 0 ? 'L' : (x > 0 ? 'R' : 'C');
        if (delegate != null) {
            delegate.joystickDirectionPercentage(x);
            if (dir != direction) delegate.joystickDirection(dir);
        }
        direction = dir;
    }
}
