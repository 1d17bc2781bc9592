/*
 * Drives the menu of a connected SimulatedRobot under Robolectric and checks the firmware update
 * screen and the base commands the menu starts. Each test resets the shared singletons, builds a
 * new robot, opens RobotActivity through connect() and taps menu rows with click(), which opens
 * whatever activity the tap started. Every opened ActivityController goes into `opened`, so
 * close() can take them all down and a test can treat the last entry as the current screen. Update
 * queues and status polls run off the main thread and post back, so the tests wait with waitFor
 * and hold the robot's monitor to freeze a step in progress.
 */
package it.valsavik.ambrogiocore.update;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import it.valsavik.ambrogiocore.R;
import it.valsavik.ambrogiocore.application.controller.ProgrammerActivity;
import it.valsavik.ambrogiocore.application.controller.RobotActivity;
import it.valsavik.ambrogiocore.application.controller.fragment.RobotFragment;
import it.valsavik.ambrogiocore.application.controller.update.UpdateController;
import it.valsavik.ambrogiocore.application.model.manuals.ManualsResourceManager;
import it.valsavik.ambrogiocore.application.model.robots.Robot;
import it.valsavik.ambrogiocore.application.model.robots.RobotsResourceManager;
import it.valsavik.ambrogiocore.application.view.RobotMenuList;
import it.valsavik.ambrogiocore.data.Singletons;
import it.valsavik.ambrogiocore.data.WebServiceRule;
import it.valsavik.ambrogiocore.drivesetup.ConnectedRobot;
import it.valsavik.ambrogiocore.library.robot.commons.FirmwareManager;
import it.valsavik.ambrogiocore.library.robot.commons.ImageManager;
import it.valsavik.ambrogiocore.library.robot.commons.PacketManager;
import it.valsavik.ambrogiocore.library.robot.programmer.ui.ProgrammerListAdapter;
import it.valsavik.ambrogiocore.library.robot.programmer.ui.Progress;
import it.valsavik.ambrogiocore.stubs.SimulatedRobot;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Firmware update and communication box from a connected robot's menu, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class RobotMenuFlowsTest {
    /**
     * One Bluetooth address is shared by the robot, connect()'s intent and the Robot.find lookups,
     * so the saved-revision checks read the row this connection wrote.
     */
    private static final String ADDRESS = "00:12:6F:00:AB:06";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Activities in the order open() built them; tests use the last one for configuration changes
     * and pause/resume.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    private SimulatedRobot robot;

    /**
     * A class rule, so one web service serves every test that calls updateDatabase.
     */
    @ClassRule
    public static final WebServiceRule server = new WebServiceRule();

    @Before
    public void fresh() throws Exception {
        // Clears the shared managers and the update controller before each test, so packets,
        // working state and resources from one test don't carry into the next.
        Singletons.reset(FirmwareManager.class, PacketManager.class, ImageManager.class, UpdateController.class,
                RobotsResourceManager.class, ManualsResourceManager.class);
        // A new robot each test, so the commands, flash and status one test records are never seen
        // by the next.
        robot = new SimulatedRobot(ADDRESS);
    }

    @After
    public void close() {
        // Takes each activity back through pause, stop and destroy, the reverse of the
        // create/start/resume that setup() ran.
        for (ActivityController<?> c : opened) c.pause().stop().destroy();
    }

    @Test
    public void updatesFirmwareFromTheRobotMenu() throws Exception {
        // The packet must be installed before connecting, or the update row has no notification
        // and the screen has no version to offer.
        updateDatabase();
        // Program id 1 at revision 200 sits below the packet's 240, so the row is flagged and the
        // button reads "Update to r240".
        robot.main.programId = 1;
        robot.main.revision = 200;
        RobotActivity robotActivity = connect();
        RobotMenuList menu = robotActivity.findViewById(R.id.ac_menu_list);
        // Builds the row straight from the adapter, whatever rows the ListView has laid out; row()
        // finds the index by action name.
        View updateRow = menu.getList().getAdapter().getView(row(menu, "update"), null, menu.getList());
        assertEquals(app.getString(R.string.fa_exclamation_circle), text(updateRow, R.id.ac_notification_icon));

        ProgrammerActivity programmer = click(robotActivity, menu, "update");
        // turned, the screen keeps its robot
        RuntimeEnvironment.setQualifiers("+land");
        // configurationChange recreates the activity, so programmer is reassigned and later checks
        // run on the new instance.
        programmer = (ProgrammerActivity) opened.get(opened.size() - 1).configurationChange(programmer.getResources().getConfiguration()).get();
        // restored in a new process, with nothing handed over: it closes
        assertTrue(Robolectric.buildActivity(ProgrammerActivity.class, programmer.getIntent()).create(new Bundle()).get().isFinishing());
        assertEquals(List.of("L200", "r200", "Ready", "Update to r240"), List.of(text(programmer, R.id.ac_robot_text),
                text(programmer, R.id.ac_revision_text), text(programmer, R.id.ac_status_text), text(programmer, R.id.ac_update_button)));
        ImageView image = programmer.findViewById(R.id.ac_robot_image);
        assertEquals(4, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        ListView steps = programmer.findViewById(R.id.ac_steps_table);
        assertEquals(List.of("Main board Waiting", "Display Waiting", "Receiver Waiting"), steps(steps));

        // progress and, below, working are private, so they are read with field().
        Progress progress = field(programmer, "progress");
        ProgrammerListAdapter adapter = (ProgrammerListAdapter) steps.getAdapter();
        // holding the stand-in's lock keeps its answer back: the queue waits in its first step
        synchronized (robot) {
            programmer.findViewById(R.id.ac_update_button).performClick();
            // Polls about 1 ms at a time, at most 500 times, until the queue reports it is
            // working.
            for (int i = 0; i < 500 && !(boolean) field(programmer, "working"); i++) Thread.sleep(1);
            // While the first step waits, the progress takes that step's color and runs in
            // indeterminate mode.
            assertEquals(adapter.getStepColor(0), (int) field(progress, "color"));
            assertTrue(field(progress, "undefined"));
            // Back during an update shows update_cant_stop and leaves the screen open.
            programmer.onBackPressed();
            assertFalse(programmer.isFinishing());
            assertEquals(app.getString(R.string.update_cant_stop), message());
        }
        // Releasing the monitor lets the queue finish; the completion dialog's title ends the
        // wait.
        waitFor(() -> app.getString(R.string.update_completed).equals(title()));
        // At the end the progress takes the last step's color (index 2) and reads 0.
        assertEquals(adapter.getStepColor(2), (int) field(progress, "color"));
        assertEquals(0f, progress.getProgress(), 0);
        // The receiver isn't found on this robot, yet the update still completes.
        assertEquals(List.of("Main board Done", "Display Done", "Receiver Not found"), steps(steps));
        assertEquals(adapter.getStepColor(1), ((ColorDrawable) adapter.getView(1, null, steps).findViewById(R.id.ac_row_color).getBackground()).getColor());
        // the robot holds the packet's firmware, reports its revision, which is saved, and got the date
        assertEquals(48, robot.main.flash.size());
        assertEquals(List.of("r240", app.getString(R.string.update_completed)),
                List.of(text(programmer, R.id.ac_revision_text), text(programmer, R.id.ac_status_text)));
        // Reads the row back from the database to prove the new revision was saved, not only
        // shown.
        assertEquals(240, Robot.find(Robot.class, "address = ?", ADDRESS).get(0).revision);
        // Compares just the yyyy-MM-dd prefix, so the time the robot received doesn't matter.
        assertTrue(robot.datetime.startsWith(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date())));
        // The completion dialog's positive button closes the screen once the looper has run.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(programmer.isFinishing());
    }

    @Test
    public void communicationBoxFindsAndLeavesItsBase() throws Exception {
        robot.main.programId = (byte) 0xCD;
        // The robot reports status 3, which the flow below treats as already out of its base.
        robot.status = 3;
        RobotActivity robotActivity = connect();
        RobotMenuList menu = robotActivity.findViewById(R.id.ac_menu_list);
        // the routine polls every 2 s: two polls sent, the first one answered
        waitFor(() -> robot.commands.stream().filter("CommBox$Status"::equals).count() >= 2);
        click(robotActivity, menu, "leave_base");
        // With status 3 known, leave_base only shows already_out_of_base; the check at the end
        // confirms no Out was sent.
        waitFor(() -> app.getString(R.string.already_out_of_base).equals(message()));
        click(robotActivity, menu, "find_base");
        waitFor(() -> robot.commands.contains("CommBox$Home"));
        // Home changes the robot's status to 1.
        assertEquals(1, robot.status);
        assertFalse(robot.commands.contains("CommBox$Out"));

        // back on the screen, find_base taken up before the box has answered a status still sends Home
        ActivityController<?> screen = opened.get(opened.size() - 1);
        // Pausing and later resuming restarts the screen's polling, so the next find_base can come
        // before any status reply.
        screen.pause();
        robot.status = 3;
        robot.commands.clear();
        // Holding the monitor keeps the status reply back; the 500 ms sleep gives the tap time to
        // be taken up first.
        synchronized (robot) {
            screen.resume();
            click(robotActivity, menu, "find_base");
            Thread.sleep(500);
        }
        waitFor(() -> robot.commands.contains("CommBox$Home"));
    }

    @Test
    public void packetChecksBeforeTheQueue() throws Exception {
        robot.main.programId = 1;
        RobotActivity robotActivity = connect();
        RobotMenuList menu = robotActivity.findViewById(R.id.ac_menu_list);
        // no packet for the program id: the dialog offers to find updates
        ProgrammerActivity programmer = click(robotActivity, menu, "update");
        // Program id 1 with no packet installed gets no_version_available.
        assertEquals(app.getString(R.string.no_version_available), message());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Yes returns RESULT_CHECK_NEW_FIRMWARE to the caller and finishes.
        assertEquals(ProgrammerActivity.RESULT_CHECK_NEW_FIRMWARE, shadowOf(programmer).getResultCode());
        assertTrue(programmer.isFinishing());

        // while the database update runs the screen is refused
        UpdateController controller = UpdateController.getInstance(app);
        // startUpdate returns true when a database update starts; while it runs, the update row
        // opens nothing, so click returns null.
        assertTrue(controller.startUpdate(null));
        assertNull(click(robotActivity, menu, "update"));
        assertEquals(app.getString(R.string.wait_database_upgrade), message());
        // Waits for the download to finish, so the firmware.xml below exists to be overwritten.
        waitFor(() -> !controller.isWorking());

        // a packet whose config version its line does not take builds no queue
        File manifest = new File(FirmwareManager.getInstance(app).getRoot(), "0x01/firmware.xml");
        // Config 19 is outside what the l200 line takes (18 is accepted), so this packet builds no
        // queue.
        Files.write(manifest.toPath(), "<firmware revision=\"240\" config=\"19\" main=\"am2000.mot\"/>".getBytes("UTF-8"));
        programmer = click(robotActivity, menu, "update");
        assertEquals(app.getString(R.string.version_not_supported), ShadowToast.getTextOfLatestToast());
        // No queue means an empty steps table and robot_not_supported in the status.
        assertEquals(0, ((ListView) programmer.findViewById(R.id.ac_steps_table)).getAdapter().getCount());
        assertEquals(app.getString(R.string.robot_not_supported), text(programmer, R.id.ac_status_text));
        // the config versions each line takes; any other line is rejected
        assertEquals(List.of(true, false, true, false, true, false, true, false, false), List.of(
                programmer.checkSupportedConfigVersion("l30", 18), programmer.checkSupportedConfigVersion("l30", 19),
                programmer.checkSupportedConfigVersion("l75", 17), programmer.checkSupportedConfigVersion("l75", 18),
                programmer.checkSupportedConfigVersion("l200", 18), programmer.checkSupportedConfigVersion("l200", 19),
                programmer.checkSupportedConfigVersion("ncr", 11), programmer.checkSupportedConfigVersion("ncr", 12),
                programmer.checkSupportedConfigVersion("l300", 1)));
    }

    @Test
    public void updateAskedFirstThenAFailingStep() throws Exception {
        updateDatabase();
        robot.main.programId = 1;
        // Revision 250 is above the packet's 240, and refuseWrite makes every write fail.
        robot.main.revision = 250;
        robot.refuseWrite = true;
        RobotActivity robotActivity = connect();
        ProgrammerActivity programmer = click(robotActivity, robotActivity.findViewById(R.id.ac_menu_list), "update");
        View update = programmer.findViewById(R.id.ac_update_button);
        // past the packet's revision: refused (option_disable_previous_updates)
        update.performClick();
        assertEquals(app.getString(R.string.already_updated), message());
        // at the packet's revision: asked; No leaves the robot alone, Yes runs the queue
        Robot robotRow = field(programmer, "robot");
        // Lowers only the screen's in-memory row to 240, equal to the packet, which brings up a
        // question instead.
        robotRow.revision = 240;
        update.performClick();
        assertEquals(app.getString(R.string.already_updated_continue), message());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        // No sends no Boot$Write, so the robot is left untouched.
        assertFalse(robot.commands.contains("Boot$Write"));
        update.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        TextView status = programmer.findViewById(R.id.ac_status_text);
        waitFor(() -> status.getText().toString().equals(app.getString(R.string.update_fail)));
        // The failure turns both the status text and the failing row's state red.
        assertEquals(Color.RED, status.getCurrentTextColor());
        ListView steps = programmer.findViewById(R.id.ac_steps_table);
        // When the main board fails, the display step is marked Failed as well.
        assertEquals(List.of("Main board Failed", "Display Failed", "Receiver Not found"), steps(steps));
        assertEquals(Color.RED, ((TextView) steps.getAdapter().getView(0, null, steps).findViewById(R.id.ac_row_state)).getCurrentTextColor());
        assertNotEquals(app.getString(R.string.update_completed), title());
        // the erased robot reports revision 0 from its boot loader: the saved revision stays
        assertEquals(250, Robot.find(Robot.class, "address = ?", ADDRESS).get(0).revision);
        assertEquals("r250", text(programmer, R.id.ac_revision_text));
    }

    /**
     * Each row becomes "name state", e.g. "Main board Done".
     */
    private static List<String> steps(ListView steps) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < steps.getAdapter().getCount(); i++) {
            View v = steps.getAdapter().getView(i, null, steps);
            rows.add(text(v, R.id.ac_row_text) + " " + text(v, R.id.ac_row_state));
        }
        return rows;
    }

    /**
     * Gives null before any dialog; otherwise the latest dialog's message, so waitFor on it ends
     * when the newest dialog matches.
     */
    private static String message() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null ? null : String.valueOf(shadowOf(d).getMessage());
    }

    private static String title() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null ? null : String.valueOf(shadowOf(d).getTitle());
    }

    /** Installs the web service's packets as the toolbar's update does. */
    private void updateDatabase() throws Exception {
        // Fails at once if startUpdate does not start, then waits until the controller stops
        // working.
        UpdateController controller = UpdateController.getInstance(app);
        assertTrue(controller.startUpdate(null));
        waitFor(() -> !controller.isWorking());
    }

    /** Opens RobotActivity on the stand-in as MainActivity does, until its menu shows. */
    private RobotActivity connect() throws Exception {
        // A plain caller activity, so the RobotActivity intent it starts can be taken from its
        // shadow.
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        RobotActivity.startActivityForResult(home, RobotFragment.BLUETOOTH_CONNECTION_TYPE, ADDRESS);
        RobotActivity activity = open(shadowOf(home).getNextStartedActivity());
        RobotMenuList menu = activity.findViewById(R.id.ac_menu_list);
        // The menu fills only after the connection finishes, so this wait marks the robot as
        // ready.
        waitFor(() -> !menu.menuItems.isEmpty());
        return activity;
    }

    /**
     * A missing action fails the test with that action as the message.
     */
    private static int row(RobotMenuList menu, String action) {
        for (int i = 0; i < menu.menuItems.size(); i++) if (menu.menuItems.get(i).getAction().equals(action)) return i;
        throw new AssertionError(action);
    }

    /** Taps the menu row of action; the screen it starts, if any. */
    private <T extends Activity> T click(Activity activity, RobotMenuList menu, String action) throws Exception {
        // Taps with no view and id 0, then runs the main looper so dialogs and started activities
        // exist before returning.
        menu.getList().performItemClick(null, row(menu, action), 0);
        idle();
        // null when the tap started nothing, as when the database update blocks the screen.
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : open(next);
    }

    @SuppressWarnings("unchecked")
    private <T extends Activity> T open(Intent intent) throws ClassNotFoundException {
        // Loads the class named in the intent's component, so any target activity can be built;
        // setup() runs create, start and resume.
        ActivityController<? extends Activity> c = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        opened.add(c);
        return (T) c.get();
    }

    private static String text(Object parent, int id) {
        // Takes an Activity or a View; anything else throws ClassCastException.
        View view = parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws ReflectiveOperationException {
        // getDeclaredField sees only fields declared on the runtime class itself, not on its
        // superclasses.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(owner);
    }

    /** Runs the main looper until condition holds, as the drive and setup tests wait. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Fails the test if ConnectedRobot.await returns false.
        assertTrue(ConnectedRobot.await(condition));
    }

    private static void idle() {
        // Runs every task already posted to the main looper; used after taps so the posted results
        // are visible.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
