/*
 * Builds a connected session for the drive and setup tests. It creates a SimulatedRobot at a fixed
 * Bluetooth address, launches RobotActivity from a blank activity the way the app starts it, and
 * waits until the robot menu has rows. open clicks a menu row and builds the activity that click
 * started. await advances the main looper so posted work and Bluetooth callbacks run. find
 * collects views of a type from a subtree.
 */
package it.valsavik.ambrogiocore.drivesetup;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import it.valsavik.ambrogiocore.R;
import it.valsavik.ambrogiocore.application.controller.RobotActivity;
import it.valsavik.ambrogiocore.application.controller.fragment.RobotFragment;
import it.valsavik.ambrogiocore.application.view.RobotMenuList;
import it.valsavik.ambrogiocore.library.communication.bluetooth.BluetoothState;
import it.valsavik.ambrogiocore.stubs.SimulatedRobot;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The robot stand-in, connected through RobotActivity as a user reaches its menu. */
public class ConnectedRobot {
    /**
     * The same address is given to the SimulatedRobot and looked up in hangUp, so both refer to
     * the same remote device and socket.
     */
    private static final String ADDRESS = "00:12:6F:00:AB:05";
    public final SimulatedRobot robot;
    private final RobotActivity screen;

    public ConnectedRobot() throws Exception {
        robot = new SimulatedRobot(ADDRESS);
        // Set before RobotActivity is started, so the app reads program id 1 when it connects.
        robot.main.programId = 1;
        Activity home = Robolectric.setupActivity(Activity.class);
        RobotActivity.startActivityForResult(home, RobotFragment.BLUETOOTH_CONNECTION_TYPE, ADDRESS);
        // The intent that startActivityForResult fired from home is built into the real screen, so
        // it carries the same extras the app would pass.
        screen = Robolectric.buildActivity(RobotActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        // Construction fails if the menu never gets a row within await's limit.
        assertTrue(await(() -> menu().menuItems.size() > 0));
    }

    private RobotMenuList menu() {
        return screen.findViewById(R.id.ac_menu_list);
    }

    /** Picks the robot's menu row of action and starts the screen it opens. */
    public <T extends Activity> ActivityController<T> open(String action, Class<T> type) {
        RobotMenuList menu = menu();
        for (int i = 0; i < menu.menuItems.size(); i++) {
            // There is no break, so every row whose action matches is clicked. The screen is then
            // built from the intent RobotActivity started for a result, and setup() runs it
            // through create, start and resume.
            if (menu.menuItems.get(i).getAction().equals(action)) menu.getList().performItemClick(null, i, i);
        }
        return Robolectric.buildActivity(type, shadowOf(screen).getNextStartedActivityForResult().intent).setup();
    }

    /** The robot's end of the link closes. */
    public void hangUp() throws Exception {
        // Closing the input feeder of the shadow socket ends the stream the app reads from, which
        // the app handles as the robot dropping the link.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)
                .createRfcommSocketToServiceRecord(BluetoothState.UUID_OTHER_DEVICE)).getInputStreamFeeder().close();
    }

    /** Runs the main looper, its clock too, until condition holds; at most about 15 s. */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        // Each round advances the looper clock by 10 ms and then sleeps 10 ms of real time. The
        // sleep lets threads outside the main looper, such as the robot's, make progress between
        // checks; 1500 sleeps give the 15 s limit.
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) return true;
            Thread.sleep(10);
        }
        return false;
    }

    /**
     * Walks depth-first, the view itself before its children in child order, so results follow
     * layout order. A non-group view yields only itself or nothing.
     */
    static <T extends View> List<T> find(View v, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(v)) found.add(type.cast(v));
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            found.addAll(find(((ViewGroup) v).getChildAt(i), type));
        }
        return found;
    }
}
