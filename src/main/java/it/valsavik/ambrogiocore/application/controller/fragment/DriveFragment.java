/*
 * Drives a robot from a joystick view and the accelerometer by turning input into one-byte
 * keypresses sent through the Client. Joystick callbacks write either a pending one-shot key
 * (keyBuffer) or a ten-slot directions cycle. A Timer started by configureAndStartTimer calls
 * periodicSend every PERIOD ms from its own thread, and periodicSend hands the one-shot key or the
 * next directions slot to a SendThread. SendThread polls its latest key twice per period and
 * issues a Remote.Keypress command for any key other than 45. onResume creates the thread and
 * registers the sensor, and onPause stops the thread, the timer and the sensor.
 */
package it.valsavik.ambrogiocore.application.controller.fragment;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.collect.ImmutableMap;

import it.valsavik.ambrogiocore.R;
import it.valsavik.ambrogiocore.application.model.robots.Robot;
import it.valsavik.ambrogiocore.application.view.drive.JoystickLayout;
import it.valsavik.ambrogiocore.library.base.widget.BaseButton;
import it.valsavik.ambrogiocore.library.communication.Client;
import it.valsavik.ambrogiocore.library.communication.protocol.protocols.Remote;
import it.valsavik.ambrogiocore.library.utility.Utils;

import java.nio.ByteBuffer;
import java.util.Timer;
import java.util.TimerTask;

public class DriveFragment extends Fragment
        implements
            JoystickLayout.JoystickDelegate,
            SensorEventListener {

    // message periodic task
    private static final int FILTERED_VALUE_NOT_INITIALIZED = 100;
    /**
     * Weight for the smoothing filter: the new value is 2/3 of the old plus 1/3 of the reading.
     */
    private static final int FILTERED_VALUE_SAMPLE = 3;
    /**
     * Milliseconds between timer ticks; SendThread polls at half of this.
     */
    private static final long PERIOD = 100;
    /**
     * Slots in the directions cycle; at one slot per 100 ms tick, a full cycle lasts one second.
     */
    private static final int DIRECTIONS_COUNT = 10;

    private Client mClient;
    private Robot mRobot;

    private BaseButton mSpiralBtn;

    private ByteBuffer id;
    /**
     * Key that periodicSend falls back to after a one-shot key is sent; only initJoystick assigns
     * it, to 45.
     */
    private byte key;
    /**
     * Pending one-shot key, written by joystick callbacks and onResume and read and replaced on
     * the timer thread.
     */
    private byte keyBuffer;

    private JoystickLayout joystick;

    /**
     * Smoothed horizontal tilt, fed to the joystick view in onSensorChanged.
     */
    private float filteredY;

    /**
     * Stays null until configureAndStartTimer; the null check there keeps a second timer from
     * starting.
     */
    private Timer periodicTimer = null;

    private SensorManager sensorManager;

    private SendThread sendThread;
    /**
     * Bytes cycled one per tick by periodicSend when no one-shot key is pending.
     */
    private byte[] directions;
    /**
     * Advanced modulo DIRECTIONS_COUNT so it wraps 9 -> 0.
     */
    private int directionsIndex;

    public static DriveFragment newInstance(Client client, Robot robot) {
        DriveFragment fragment = new DriveFragment();
        // Client and robot are stored in fields rather than arguments; setRetainInstance in
        // onCreate keeps this instance, and so these fields, across configuration changes.
        fragment.setup(client, robot);
        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRetainInstance(true);

        // Sentinel makes the first accelerometer reading seed the filter instead of being averaged
        // with zero.
        filteredY = FILTERED_VALUE_NOT_INITIALIZED;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_drive, container, false);

        // Kept so reconfigureLayoutByProtocolVersion can show or hide it later.
        mSpiralBtn = (BaseButton)view.findViewById(R.id.ac_joystick_spiral_button);

        // sets up joystick
        initJoystick(view);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A new thread on every resume, because onPause ends the previous one and a finished
        // Thread cannot be restarted.
        sendThread = new SendThread();
        sendThread.start();

        // remote service
        mClient.setService((byte) 0x83);

        // initial keypress, sent once
        keyBuffer = 33;

        // Registered here and unregistered in onPause, so readings only arrive while the fragment
        // is resumed.
        sensorManager = (SensorManager)getContext().getSystemService(Context.SENSOR_SERVICE);
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Only clears the running flag; the thread exits after its current sleep.
        sendThread.cancel();
        sendThread = null;

        // The timer is discarded too, so configureAndStartTimer must be called again after the
        // next resume for sending to restart.
        if (periodicTimer != null) {
            periodicTimer.cancel();
            periodicTimer.purge();
            periodicTimer = null;
        }

        sensorManager.unregisterListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Undoes any orientation lock set by joystickAccelerometerStateChanged.
        restoreOrientation();
    }

    //
    // Setup
    //
    private void setup(Client client, Robot robot) {
        mClient = client;
        mRobot = robot;
    }

    //
    // Orientation
    //

    private void restoreOrientation() {
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    //
    // Layout by protocol version
    //

    private void reconfigureLayoutByProtocolVersion(byte protocolVersion) {
        // Spiral button
        mSpiralBtn.setVisibility((protocolVersion > 1) ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Protocol versions above 1 show the spiral button; repeated calls reconfigure the layout but
     * start at most one timer.
     */
    public void configureAndStartTimer(byte protocolVersion) {
        reconfigureLayoutByProtocolVersion(protocolVersion);

        if (periodicTimer == null) {
        	periodicTimer = new Timer();
            periodicTimer.schedule(new PeriodicTask(), PERIOD, PERIOD);
        }
    }

    //
    // Initialisation
    //

    private void initJoystick(View v) {
        joystick = (JoystickLayout)v.findViewById(R.id.ac_joystick);
        // 45 is the stop keypress
        key = 45;
        // No one-shot key pending at start.
        keyBuffer = key;

        directions = new byte[DIRECTIONS_COUNT];
        for (int i = 0; i < DIRECTIONS_COUNT; i++) {
            // Every slot starts as 45, so the cycle holds 45 until the first direction update.
            directions[i] = 45;
        }

        joystick.setDelegate(this);
    }

    //
    // JoystickDelegate implementation
    //

    @Override
    public void joystickDirection(char dir) {
    }

    @Override
    public void joystickPausePressed() {
        keyBuffer = 80;
    }

    @Override
    public void joystickChargePressed() {
        keyBuffer = 72;
    }

    @Override
    public void joystickSpiralPressed() {
        keyBuffer = 83;
    }

    /**
     * Rebuilds the cycle from a signed steering amount: larger magnitude gives more turn keys per
     * second, and the sign picks right (82) or left (76).
     */
    @Override
    public void joystickDirectionPercentage(float percentage) {
        for (int i = 0; i < DIRECTIONS_COUNT; i++) {
            directions[i] = 0;
        }

        int space = 0;

        try {
            // Magnitude in tenths, truncated: 0.45 gives 4; anything below 0.1 gives 0 and leaves
            // every slot zero.
            int divider = (int)Math.abs(percentage / (1.0 / DIRECTIONS_COUNT));
            if (divider != 0) {
                // Gap between turn keys: 10 / 4 = 2 (integer division), passed to Utils.range with
                // bounds 0 and 5; for 0.45 slots 0, 2, 4, 6 and 8 get a turn key, and for 1.0 the
                // gap is 1, so every slot does.
                space = (int)Utils.range(DIRECTIONS_COUNT / divider, 0.0f, (float)DIRECTIONS_COUNT / 2);
            }
        } catch (ArithmeticException e) {
            e.printStackTrace();
        }

        // spread right (82) or left (76) keypresses over the directions cycle
        if (space != 0) {
            if (percentage > 0) {
                for (int i = 0; i < DIRECTIONS_COUNT; i += space) {
                    directions[i] = 82;
                }
            } else if (percentage < 0) {
                for (int i = 0; i < DIRECTIONS_COUNT; i += space) {
                    directions[i] = 76;
                }
            }
        }
    }

    @Override
    public void joystickAccelerometerStateChanged(boolean state) {
        if (state) {
            // Locking keeps the rotation read in onSensorChanged fixed while tilt steering is on.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        } else {
            restoreOrientation();
        }
    }

    //
    // Periodic task stuff
    //
    private class PeriodicTask extends TimerTask {

        @Override
        public void run() {
            periodicSend();
        }
    }

    /**
     * Runs on the Timer thread; does nothing between onPause and the next onResume because
     * sendThread is null then.
     */
    private void periodicSend() {
        if (sendThread != null) {
            // brake, charge, spiral and initial keys are sent once, otherwise directions are cycled
            if (keyBuffer == 80 || keyBuffer == 72 || keyBuffer == 83 || keyBuffer == 33) {
                // One-shot keys are sent a single time and then keyBuffer falls back to key, so
                // the next tick resumes the directions cycle.
                sendThread.sendKeypress(keyBuffer);
                keyBuffer = key;
            } else {
                sendThread.sendKeypress(directions[directionsIndex]);
                directionsIndex = (directionsIndex + 1) % DIRECTIONS_COUNT;
            }
        }
    }

    //
    // SensorEventListener implementation
    //

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) { }

    /**
     * Exponential smoothing: from 0.9, a reading of 0 gives 0.3 + 0 ... = 0.6.
     */
    private void filterYAcceleration(float value) {
        if (filteredY == FILTERED_VALUE_NOT_INITIALIZED) {
            filteredY = value;
        } else {
            filteredY = ((filteredY / FILTERED_VALUE_SAMPLE) * 2) + (value / FILTERED_VALUE_SAMPLE);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            float x = event.values[0];
            float y = event.values[1];

            float newX = x;
            int factor = -1;

            // Picks the sensor axis that is horizontal on screen for the current rotation: x at 0
            // and 180, y at 90 and 270, with factor fixing the sign.
            int rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
            switch (rotation) {
                case Surface.ROTATION_90:
                    factor = 1;
                    newX = y;
                    break;

                case Surface.ROTATION_180:
                    factor = 1;
                    newX = x;
                    break;

                case Surface.ROTATION_270:
                    factor = -1;
                    newX = y;
                    break;

                default:            // ROTATION_0
                    factor = -1;
                    newX = x;
                    break;
            }

            // Divides by 5 and passes bounds -1 and 1 to Utils.range: a reading of 2.5 becomes
            // 0.5.
            newX = Utils.range(newX / 5, -1.0f, 1.0f);
            filterYAcceleration(newX);

            joystick.updateNormalizedPosition(filteredY * factor, false);
        }
    }

    /**
     * Runs the network commands off the Timer thread, holding only the most recent key.
     */
    private class SendThread extends Thread {

        private volatile boolean running;
        /**
         * Latest key to send; 45 means nothing pending.
         */
        private byte key;

        public SendThread() {
            this.running = true;
            this.key = 45;
        }

        public void sendKeypress(byte key) {
            setKey(key);
        }

        /**
         * While an 80, 72 or 33 is pending, newer keys are dropped until the run loop sends it and
         * resets to 45.
         */
        private synchronized void setKey(byte key) {
            if (this.key != 80 &&
                this.key != 72 &&
                this.key != 33) {
                this.key = key;
            }
        }

        private void resetKey() {
            key = 45;
        }

        @Override
        public void run() {
            byte keyTmp;
            if (mClient != null) {
                while (running) {
                    // Snapshot so the same value is sent and then compared in the reset check.
                    keyTmp = key;

                    if (keyTmp != 45) {
                        mClient.command(
                                new Remote.Keypress(),
                                ImmutableMap.<String, Object>of(
                                        "id", mClient.getUUID(),
                                        "key", keyTmp
                                ),
                                1
                        );

                        // Resets only if no new key arrived during the send, so that newer key is
                        // kept. The check and the reset hold the lock setKey takes.
                        synchronized (this) {
                            if (keyTmp == key) {
                                resetKey();
                            }
                        }
                    }

                    try {
                        // Sleeping 50 ms polls twice per timer tick.
                        Thread.sleep(PERIOD / 2);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        public void cancel() {
            running = false;
        }
    }
}
