/*
 * Opens DriveActivity from a ConnectedRobot's menu and checks the key bytes SimulatedRobot records
 * for the pause, charge and spiral buttons, joystick drags and accelerometer tilt. It also checks
 * the result code the activity ends with. Pairing outcomes are set through the robot's
 * refusePairing and pairVersion fields: refused, retried, cancelled, unsupported or outdated. Each
 * outcome is read from the dialog that shows. The last test rebuilds the activity after clearing
 * its static handoff fields, as after process death, and expects it to finish.
 */
package it.valsavik.ambrogiocore.drivesetup;

import static it.valsavik.ambrogiocore.drivesetup.ConnectedRobot.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import it.valsavik.ambrogiocore.R;
import it.valsavik.ambrogiocore.application.controller.DriveActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

/** Drive from the robot's menu: pairing, then keypresses from joystick, buttons and tilt. */
@RunWith(RobolectricTestRunner.class)
public class DriveTest {
    private final SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    /**
     * The tilt tests register this sensor with addSensor before opening the activity, so
     * DriveActivity can find an accelerometer.
     */
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    private ConnectedRobot link;
    private DriveActivity drive;

    /** Waits until key is the last keypress the stand-in received. */
    private boolean sent(int key) throws InterruptedException {
        // Reads keys under their lock because the robot appends from another thread. It succeeds
        // only when the newest key equals key, so an earlier matching key does not count.
        return await(() -> {
            synchronized (link.robot.keys) {
                return !link.robot.keys.isEmpty() && link.robot.keys.get(link.robot.keys.size() - 1) == key;
            }
        });
    }

    private void click(int id) {
        drive.findViewById(id).performClick();
    }

    private void tilt(float x) {
        // Only the first axis varies between readings; the other two stay at 0 and 9.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{x, 0, 9}).build());
    }

    private void drag(View track, int action, float x) {
        // Touches at y 10 inside the track, with down time, event time and meta state all 0.
        track.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 10, 0));
    }

    @Test
    public void drivesWithJoystickButtonsAndTilt() throws Exception {
        shadowOf(sensors).addSensor(accelerometer);
        link = new ConnectedRobot();
        // Version 2 makes the spiral button visible, unlike version 1 in the pairing test.
        link.robot.pairVersion = 2;
        drive = link.open("drive", DriveActivity.class).get();
        // Once pairing succeeds, the activity sends 33 before any user input.
        assertTrue(sent(33));
        assertEquals(View.VISIBLE, drive.findViewById(R.id.ac_joystick_spiral_button).getVisibility());
        click(R.id.ac_joystick_pause_button);
        assertTrue(sent(80));
        click(R.id.ac_joystick_charge_button);
        assertTrue(sent(72));
        click(R.id.ac_joystick_spiral_button);
        assertTrue(sent(83));
        View track = drive.findViewById(R.id.ac_joystick_track);
        // Per the asserted keys, a press at the track's right edge sends 82, a move to x 0 sends
        // 76, and lifting the finger sends 0.
        drag(track, MotionEvent.ACTION_DOWN, track.getWidth());
        assertTrue(sent(82));
        drag(track, MotionEvent.ACTION_MOVE, 0);
        assertTrue(sent(76));
        drag(track, MotionEvent.ACTION_UP, 0);
        assertTrue(sent(0));
        click(R.id.ac_joystick_tilt_toggle);
        // tilted right, seen on a screen in its natural rotation
        tilt(-5);
        // Tilt moves the knob on screen as well as sending keys: positive translation is to the
        // right.
        assertTrue(drive.findViewById(R.id.ac_joystick_knob).getTranslationX() > 0);
        assertTrue(sent(82));
        // The robot records the same key repeatedly while it is held, so only changes are kept,
        // giving one entry per action in order.
        List<Byte> order = new ArrayList<>();
        synchronized (link.robot.keys) {
            for (byte key : link.robot.keys) if (order.isEmpty() || order.get(order.size() - 1) != key) order.add(key);
        }
        assertEquals("[33, 80, 72, 83, 82, 76, 0, 82]", order.toString());
        // After hangUp the activity finishes by itself with RESULT_DISCONNECTED.
        link.hangUp();
        assertTrue(await(drive::isFinishing));
        assertEquals(DriveActivity.RESULT_DISCONNECTED, shadowOf(drive).getResultCode());
    }

    @Test
    public void tiltIsSmoothedAndTurnsInProportion() throws Exception {
        shadowOf(sensors).addSensor(accelerometer);
        link = new ConnectedRobot();
        drive = link.open("drive", DriveActivity.class).get();
        assertTrue(sent(33));
        View knob = drive.findViewById(R.id.ac_joystick_knob);
        // travel is half the free room in the track, the knob's largest offset either way from
        // centre.
        float travel = (drive.findViewById(R.id.ac_joystick_track).getWidth() - knob.getWidth()) / 2f;
        tilt(-1.75f);
        assertEquals(0, knob.getTranslationX(), 0); // the finger steers
        click(R.id.ac_joystick_tilt_toggle);
        tilt(-1.75f);
        // After the toggle, one reading of -1.75 places the knob at 0.35 of travel, within one
        // pixel.
        assertEquals(0.35f * travel, knob.getTranslationX(), 1);
        int from = link.robot.keys.size();
        // Waits for more than ten new keys, then inspects the first ten sent after the tilt.
        assertTrue(await(() -> link.robot.keys.size() > from + 10));
        synchronized (link.robot.keys) {
            List<Byte> turn = link.robot.keys.subList(from, from + 10);
            // a light tilt turns right in some ticks only
            assertTrue(turn.contains((byte) 82) && turn.contains((byte) 0) && !turn.contains((byte) 76));
        }
        // full left tilt, smoothed over the readings
        tilt(5);
        tilt(5);
        tilt(5);
        // Three readings of 5 give 0.6 of travel to the left, not the full travel.
        assertEquals(-0.6f * travel, knob.getTranslationX(), 1);
        assertTrue(sent(76));
    }

    /** The dialog showing next after the one given. */
    private static AlertDialog dialog(Dialog after) throws InterruptedException {
        // Compares by identity with after, so a dialog still showing from earlier is not returned
        // again. Null accepts the first dialog that shows.
        assertTrue(await(() -> ShadowDialog.getLatestDialog() != after && ShadowDialog.getLatestDialog().isShowing()));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private int result() throws InterruptedException {
        // The result code is read only once the activity is finishing, after it has set its
        // result.
        assertTrue(await(drive::isFinishing));
        return shadowOf(drive).getResultCode();
    }

    @Test
    public void pairingRefusedRetriedCancelledOrOutdated() throws Exception {
        link = new ConnectedRobot();
        link.robot.refusePairing = true;
        drive = link.open("drive", DriveActivity.class).get();
        // Cancelling the refused-pairing dialog ends the activity with RESULT_NOT_AUTHENTICATED.
        dialog(null).cancel();
        assertEquals(DriveActivity.RESULT_NOT_AUTHENTICATED, result());

        drive = link.open("drive", DriveActivity.class).get();
        AlertDialog retry = dialog(null);
        assertEquals(drive.getString(R.string.not_authenticated), shadowOf(retry).getMessage().toString());
        // Clearing refusePairing while the retry dialog shows lets the next attempt succeed. The
        // retry dialog is then dismissed and the success dialog replaces it.
        link.robot.refusePairing = false;
        AlertDialog success = dialog(retry);
        assertFalse(retry.isShowing());
        assertEquals(drive.getString(R.string.authenticated), shadowOf(success).getMessage().toString());
        // No key is sent until the success dialog is confirmed; 33 follows its positive button.
        assertTrue(link.robot.keys.isEmpty());
        success.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(sent(33));
        // protocol version 1: no spiral
        assertEquals(View.INVISIBLE, drive.findViewById(R.id.ac_joystick_spiral_button).getVisibility());

        // Version 3 leads to the unsupported-protocol dialog, and confirming it ends with
        // RESULT_NOT_AUTHENTICATED.
        link.robot.pairVersion = 3;
        drive = link.open("drive", DriveActivity.class).get();
        AlertDialog unsupported = dialog(success);
        assertEquals(drive.getString(R.string.remote_protocol_not_supported), shadowOf(unsupported).getMessage().toString());
        unsupported.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(DriveActivity.RESULT_NOT_AUTHENTICATED, result());
        // refused, then version 3 on a retry: unsupported too
        link.robot.refusePairing = true;
        drive = link.open("drive", DriveActivity.class).get();
        retry = dialog(unsupported);
        link.robot.refusePairing = false;
        unsupported = dialog(retry);
        assertEquals(drive.getString(R.string.remote_protocol_not_supported), shadowOf(unsupported).getMessage().toString());
        unsupported.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(DriveActivity.RESULT_NOT_AUTHENTICATED, result());

        // Version 0 brings the outdated-robot dialog, and confirming it gives
        // RESULT_UPDATE_REQUESTED.
        link.robot.pairVersion = 0;
        drive = link.open("drive", DriveActivity.class).get();
        AlertDialog outdated = dialog(unsupported);
        assertEquals(drive.getString(R.string.robot_out_dated), shadowOf(outdated).getMessage().toString());
        outdated.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(DriveActivity.RESULT_UPDATE_REQUESTED, result());
    }

    @Test
    public void restoredAfterTheProcessDiedClosesForWantOfItsLink() throws Exception {
        link = new ConnectedRobot();
        ActivityController<DriveActivity> before = link.open("drive", DriveActivity.class);
        Bundle saved = new Bundle();
        // Takes the first activity through a full teardown while keeping its saved state, as
        // Android does before killing a process.
        before.pause().stop().saveInstanceState(saved).destroy();
        // A new process: the static handoff is empty again.
        ReflectionHelpers.setStaticField(DriveActivity.class, "client_arg", null);
        ReflectionHelpers.setStaticField(DriveActivity.class, "robot_arg", null);
        // Rebuilt with the same intent and saved state but without the static client and robot,
        // the activity finishes during create.
        ActivityController<DriveActivity> after = Robolectric.buildActivity(DriveActivity.class, before.get().getIntent()).create(saved);
        assertTrue(after.get().isFinishing());
        after.destroy();
    }
}
