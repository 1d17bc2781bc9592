/*
 * Drives the app's screens under Robolectric the way a user reaches them: MainActivity's home
 * screen with its drawer, news and robot list, the Bluetooth picker, the robot screen, renaming,
 * deleting and the permission chain. freshSingletons clears the shared managers before every test,
 * so each test builds them again against its own application. await pumps the main looper until a
 * condition holds, and answer delivers a permission result through the Activity the way the system
 * does. rows, drawer, news and robots read list contents from the adapters. Update runs go through
 * WebService between start and stop, and robot links go to a SimulatedRobot at ADDRESS.
 */
package it.valsavik.ambrogiocore.screens;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import it.valsavik.ambrogiocore.R;
import it.valsavik.ambrogiocore.application.controller.MainActivity;
import it.valsavik.ambrogiocore.application.controller.RenameRobotActivity;
import it.valsavik.ambrogiocore.application.controller.RobotActivity;
import it.valsavik.ambrogiocore.application.controller.fragment.RobotFragment;
import it.valsavik.ambrogiocore.application.controller.update.UpdateController;
import it.valsavik.ambrogiocore.application.model.mainmenu.MainMenuResourceManager;
import it.valsavik.ambrogiocore.application.model.manuals.ManualsResourceManager;
import it.valsavik.ambrogiocore.application.model.news.NewsItemResource;
import it.valsavik.ambrogiocore.application.model.news.NewsResourceManager;
import it.valsavik.ambrogiocore.application.model.robots.Robot;
import it.valsavik.ambrogiocore.application.model.robots.RobotMenuItem;
import it.valsavik.ambrogiocore.application.model.robots.RobotsResourceManager;
import it.valsavik.ambrogiocore.application.utility.LegacyRobotManager;
import it.valsavik.ambrogiocore.application.view.NewsList;
import it.valsavik.ambrogiocore.application.view.RobotMenuList;
import it.valsavik.ambrogiocore.application.view.RobotsOverviewList;
import it.valsavik.ambrogiocore.library.communication.bluetooth.BluetoothPickerActivity;
import it.valsavik.ambrogiocore.library.communication.bluetooth.BluetoothState;
import it.valsavik.ambrogiocore.library.helper.NetworkReachability;
import it.valsavik.ambrogiocore.library.robot.commons.FirmwareManager;
import it.valsavik.ambrogiocore.library.robot.commons.ImageManager;
import it.valsavik.ambrogiocore.library.robot.commons.PacketManager;
import it.valsavik.ambrogiocore.stubs.SimulatedRobot;
import it.valsavik.ambrogiocore.stubs.WebService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The home screen's jobs, through the activities as a user reaches them. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private static final String ADDRESS = "00:12:6F:00:AB:04";
    /**
     * Robolectric gives each test its own application, which is why the singletons below must not
     * keep an instance from an earlier test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshSingletons() throws Exception {
        // Every listed class must declare a static field named instance; otherwise
        // getDeclaredField throws and setup fails.
        for (Class<?> type : new Class<?>[]{PacketManager.class, ImageManager.class, FirmwareManager.class,
                UpdateController.class, MainMenuResourceManager.class, RobotsResourceManager.class,
                NewsResourceManager.class, ManualsResourceManager.class, LegacyRobotManager.class,
                NetworkReachability.class}) {
            Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            // Sets the static field to null (the receiver is ignored for statics), so the next
            // getInstance builds a new object against this test's application.
            field.set(null, null);
        }
    }

    /** Runs the main looper until done holds, at most 15 s. */
    private static boolean await(BooleanSupplier done) throws InterruptedException {
        // 300 rounds of 50 ms, about 15 s, running the main looper in each round so work posted
        // from other threads reaches the views.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // One more idle after the loop lets the last posted work run before the final check.
        shadowOf(Looper.getMainLooper()).idle();
        return done.getAsBoolean();
    }

    /** Answers the activity's pending permission request the way the system delivers it; null: interrupted, no answer. */
    private static void answer(Activity activity, Boolean granted) {
        // The shadow's latest request gives both the permissions and the request code that the
        // result must echo.
        PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Only a grant changes the app's permission state, so later permission checks in the
        // activity agree with the answer.
        if (granted == Boolean.TRUE) shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
        // A null answer sends a null Intent, the form the activity is meant to treat as an
        // interrupted request. The result array has one entry, matching the single permission each
        // request in these tests carries.
        Intent result = granted == null ? null : new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                        new int[]{granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        // The who string is the prefix that Activity's dispatchActivityResult routes to
        // onRequestPermissionsResult, so the activity's own handler gets the answer.
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchActivityResult",
                from(String.class, "@android:requestPermissions:"), from(int.class, asked.requestCode),
                from(int.class, Activity.RESULT_OK), from(Intent.class, result), from(String.class, "permissions"));
    }

    private static MainActivity home() {
        // setup() takes the activity through create, start and resume, and makes it visible.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static List<String> rows(ListView list, Function<Object, String> title) {
        List<String> titles = new ArrayList<>();
        // Reads the adapter's items through getItemAtPosition, so rows count even when no views
        // for them have been laid out.
        for (int i = 0; i < list.getCount(); i++) titles.add(title.apply(list.getItemAtPosition(i)));
        return titles;
    }

    private static List<String> drawer(Activity main) {
        // Drawer rows are Bundles carrying a title string.
        return rows(main.findViewById(R.id.navigation_drawer), row -> ((Bundle) row).getString("title"));
    }

    private static List<String> news(Activity main) {
        return rows(((NewsList) main.findViewById(R.id.ac_news_list)).getList(), row -> ((NewsItemResource) row).getTitle());
    }

    private static ListView robots(Activity main) {
        return ((RobotsOverviewList) main.findViewById(R.id.ac_robots_overview_list)).getList();
    }

    @Test
    public void startShowsHomeThenInitRunsOncePermissionsAreGranted() throws Exception {
        // A robot stored in the legacy manager before home starts; the asserts below expect it
        // moved to the Robot table and the legacy database removed.
        LegacyRobotManager.getInstance(app).insertRobot("00:11:22:33:44:55", (byte) 0x01, 200);
        CountDownLatch updated = new CountDownLatch(1);
        // The latch is set before home() so the update's completion is not missed.
        UpdateController.getInstance(app).setOnUpdateCompletedListener(updated::countDown);
        MainActivity main = home();

        ImageView logo = main.findViewById(R.id.logo);
        assertEquals(View.VISIBLE, logo.getVisibility());
        assertNotNull(logo.getDrawable());
        // The drawer before the update; Dealers appears only after it (see the later check).
        assertEquals(List.of("General", "Home", "Manuals", "Info", "Help", "Support"), drawer(main));
        ListView robots = robots(main);
        assertEquals(1, robots.getCount());
        // The single row is the one carrying the pair content, the same row the pairing test
        // clicks.
        assertNotNull(robots.getAdapter().getView(0, null, robots).findViewById(R.id.ac_pair_content));
        assertEquals(List.of("Welcome"), news(main));

        // The user grants everything: the answer to the first request ends the chain.
        shadowOf(app).grantPermissions(READ_PHONE_STATE, ACCESS_FINE_LOCATION);
        WebService.start();
        try {
            // Answering the first request grants it; the other two permissions are already
            // granted, so the chain ends here.
            answer(main, true);
            // Waits up to 60 s for the update started by the init task.
            assertTrue(updated.await(60, SECONDS));
        } finally {
            // The web service stops in finally, even when the update times out.
            WebService.stop();
        }
        // News is refreshed on the main looper after the update ends, so this waits until both
        // items are in the list.
        assertTrue(await(() -> news(main).size() == 2));

        assertFalse(app.getDatabasePath("ambrogioremote.db").exists());
        assertEquals("00:11:22:33:44:55", Robot.listAll(Robot.class).get(0).address);
        // The update installed firmware revision 240 for program 0x01.
        assertEquals(240, FirmwareManager.getInstance(app).getFirmwareRevision((byte) 0x01));
        assertEquals(4, ImageManager.getInstance(app).getImageDrawable((byte) 0x01).getWidth());
        assertEquals(List.of("General", "Home", "Manuals", "Info", "Help", "Support", "Dealers"), drawer(main));
        assertEquals(List.of("New firmware for L200", "Welcome"), news(main));
        View dialog = main.findViewById(R.id.ac_update_dialog);
        // The update dialog is hidden again, but its title still shows the last step, the robot
        // images.
        assertEquals(View.GONE, dialog.getVisibility());
        assertEquals(app.getString(R.string.updating_robot_images),
                ((TextView) dialog.findViewById(R.id.ac_update_title)).getText().toString());
    }

    @Test
    public void addButtonPicksDeviceAndMainConnectsToIt() {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        // One bonded device, so the picker's first row is ADDRESS.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Set.of(device));
        MainActivity main = home();
        ListView robots = robots(main);
        // Tapping the pair content of the empty list's row starts the picker with request code
        // 316.
        robots.getAdapter().getView(0, null, robots).findViewById(R.id.ac_pair_content).performClick();
        assertEquals(316, shadowOf(main).getNextStartedActivityForResult().requestCode);

        // The add button opens the same picker with the same request code.
        main.findViewById(R.id.btAdd).performClick();
        IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(316, pick.requestCode);
        BluetoothPickerActivity picker = Robolectric.buildActivity(BluetoothPickerActivity.class, pick.intent).setup().get();
        ListView devices = picker.findViewById(R.id.ac_list_view);
        // Picking the first row must finish the picker with a result.
        devices.performItemClick(devices.getAdapter().getView(0, null, devices), 0, 0);
        assertTrue(picker.isFinishing());

        // Hands the picker's result back to main; main then starts RobotActivity for ADDRESS with
        // its own request code.
        shadowOf(main).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        IntentForResult connect = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(RobotActivity.class.getName(), connect.intent.getComponent().getClassName());
        assertEquals(RobotActivity.REQUEST_CODE, connect.requestCode);
        assertEquals(ADDRESS, connect.intent.getStringExtra("address"));
    }

    @Test
    public void robotScreenRecognisesRobotAndEndsWhenItHangsUp() throws Exception {
        CountDownLatch updated = new CountDownLatch(1);
        WebService.start();
        try { // installs the L200 packet r240 and its image
            // startUpdate(null) runs the update; the latch waits for it up to 60 s.
            UpdateController.getInstance(app).setOnUpdateCompletedListener(updated::countDown).startUpdate(null);
            assertTrue(updated.await(60, SECONDS));
        } finally {
            WebService.stop();
        }
        SimulatedRobot robot = new SimulatedRobot(ADDRESS);
        // Program id 0x01 at revision 200, below the installed revision 240 of the same program.
        robot.main.programId = 0x01;
        robot.main.revision = 200;
        MainActivity main = home();
        // The static helper starts the robot screen for result; its intent is captured and used to
        // build the screen.
        RobotActivity.startActivityForResult(main, RobotFragment.BLUETOOTH_CONNECTION_TYPE, ADDRESS);
        IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        ActivityController<RobotActivity> controller = Robolectric.buildActivity(RobotActivity.class, started.intent).setup();
        RobotActivity screen = controller.get();

        TextView model = screen.findViewById(R.id.ac_robot_model);
        // Model text is set only after the robot is recognised over the link, so this waits for
        // it.
        assertTrue(await(() -> model.getText().length() > 0));
        assertEquals("L200", model.getText().toString());
        assertEquals("r200", ((TextView) screen.findViewById(R.id.ac_robot_revision)).getText().toString());
        ImageView image = screen.findViewById(R.id.ac_robot_image);
        assertEquals(4, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        // Recognition also saved the robot under its address with its program id and revision.
        Robot saved = Robot.find(Robot.class, "address = ?", ADDRESS).get(0);
        assertEquals(0x01, saved.programid);
        assertEquals(200, saved.revision);
        ListView menu = ((RobotMenuList) screen.findViewById(R.id.ac_menu_list)).getList();
        assertEquals(List.of("drive", "setup", "update", "read"), rows(menu, row -> ((RobotMenuItem) row).getAction()));
        // The update row (index 2) is expected to carry the exclamation badge, with the robot at
        // r200 against the installed r240.
        TextView badge = menu.getAdapter().getView(2, null, menu).findViewById(R.id.ac_notification_icon);
        assertEquals(app.getString(R.string.fa_exclamation_circle), badge.getText().toString());

        // The robot hangs up: its end of the socket closes.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)
                .createRfcommSocketToServiceRecord(BluetoothState.UUID_OTHER_DEVICE)).getInputStreamFeeder().close();
        // Closing the feeder makes the link drop, and the screen is expected to finish by itself.
        assertTrue(await(screen::isFinishing));
        // RESULT_FIRST_USER is 1, so the expected code is 2; the out-of-reach test below ends with
        // 3.
        assertEquals(Activity.RESULT_FIRST_USER + 1, shadowOf(screen).getResultCode());
        // The screen is destroyed before main gets the result, as in a real return.
        controller.pause().stop().destroy();
        // Main turns result code 2 into an alert titled robot_disconnected.
        shadowOf(main).receiveResult(started.intent, shadowOf(screen).getResultCode(), null);
        AlertDialog message = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.robot_disconnected), shadowOf(message).getTitle().toString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void closedHomeScreenGetsNoMoreImageAlerts() {
        // Home is built and fully destroyed before the image request.
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        home.pause().stop().destroy();
        // The latest dialog before the call; the assert after the call needs it to be the same
        // object.
        Dialog before = ShadowDialog.getLatestDialog();
        // a missing robot image (native graphics decode it as null) alerts no closed screen
        ImageManager.getInstance(app).getImageDrawable((byte) 0x7F);
        assertSame(before, ShadowDialog.getLatestDialog());
    }

    /** Long-presses a robot row and picks an entry (0 delete, 1 rename) of its context menu. */
    private static void contextMenu(ListView list, int row, int entry) {
        // Idling lets the list lay out its child views; getChildAt needs them.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(list.showContextMenuForChild(list.getChildAt(row)));
        // The context menu shows as an alert dialog whose items are clicked by index.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
        // Lets the click's handling run before the caller checks the outcome.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void robotListRenamesAndDeletes() {
        // Two saved robots with no name, so the list has rows 0 and 1.
        new Robot(null, "00:11:22:33:44:01", 0x01, 240).save();
        new Robot(null, "00:11:22:33:44:02", 0xCD, 121).save();
        MainActivity main = home();
        ListView list = robots(main);

        // Row 0, entry 1: rename, which starts RenameRobotActivity for result.
        contextMenu(list, 0, 1);
        IntentForResult rename = shadowOf(main).getNextStartedActivityForResult();
        RenameRobotActivity renamer = Robolectric.buildActivity(RenameRobotActivity.class, rename.intent).setup().get();
        ((EditText) renamer.findViewById(R.id.ac_robot_rename_edit_text)).setText("Garden");
        renamer.findViewById(R.id.ac_save_button).performClick();
        // Delivering the result makes main refresh, so both the stored name and the shown row read
        // Garden.
        shadowOf(main).receiveResult(rename.intent, shadowOf(renamer).getResultCode(), null);
        assertEquals("Garden", Robot.listAll(Robot.class).get(0).name);
        TextView name = list.getAdapter().getView(0, null, list).findViewById(R.id.ac_robot_name);
        assertEquals("Garden", name.getText().toString());

        // Row 1, entry 0: delete the second robot.
        contextMenu(list, 1, 0);
        assertEquals(1, Robot.listAll(Robot.class).size());
        assertEquals(1, list.getCount());
        assertEquals("00:11:22:33:44:01", ((Robot) list.getItemAtPosition(0)).address);
    }

    @Test
    public void permissionChainAsksInTurnAndExplainsAfterADenial() throws Exception {
        MainActivity main = home();
        // With a rationale for storage, denying the request makes main explain before asking
        // again.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        answer(main, false);
        AlertDialog why = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.storagepermission), shadowOf(why).getMessage().toString());
        // The positive button asks for storage again, which starts the loop below.
        why.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // One permission per request, in this order. The CommBox firmware staying at 0 shows that
        // init has not run while the chain is still asking.
        for (String permission : new String[]{WRITE_EXTERNAL_STORAGE, READ_PHONE_STATE, ACCESS_FINE_LOCATION}) {
            assertArrayEquals(new String[]{permission}, shadowOf(main).getLastRequestedPermission().requestedPermissions);
            assertEquals(0, FirmwareManager.getInstance(app).getFirmwareRevision((byte) 0xCD));
            answer(main, true);
        }
        // The init task installs the bundled CommBox packet.
        assertTrue(await(() -> FirmwareManager.getInstance(app).getFirmwareRevision((byte) 0xCD) > 0));
    }

    @Test
    public void interruptedRequestWaitsAndOneRefusedForGoodEndsTheChain() throws Exception {
        MainActivity main = home();
        // The first request, kept so a later request can be told apart from it.
        PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        // An interrupted request gets no answer; the chain waits and asks nothing new.
        answer(main, null);
        // Denied with "don't ask again": the system shows no rationale and asks no more.
        answer(main, false);
        // The same request object is still the latest, so neither answer caused a new request; the
        // init task still runs.
        assertSame(asked, shadowOf(main).getLastRequestedPermission());
        assertTrue(await(() -> FirmwareManager.getInstance(app).getFirmwareRevision((byte) 0xCD) > 0));
    }

    @Test
    public void tappedRobotOutOfReachEndsWithNotConnectedMessage() throws Exception {
        // The saved robot is row 0 of the home list.
        new Robot(null, ADDRESS, 0x01, 240).save();
        // No robot in reach: the link's socket cannot connect.
        BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)
                .createRfcommSocketToServiceRecord(BluetoothState.UUID_OTHER_DEVICE).close();
        MainActivity main = home();
        // Clicking row 0 starts RobotActivity for the saved address.
        robots(main).performItemClick(null, 0, 0);
        IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ADDRESS, started.intent.getStringExtra("address"));

        ActivityController<RobotActivity> controller = Robolectric.buildActivity(RobotActivity.class, started.intent).setup();
        RobotActivity screen = controller.get();
        assertTrue(await(screen::isFinishing));
        // RESULT_FIRST_USER + 2 = 3, the code main answers with the not-connected toast.
        assertEquals(Activity.RESULT_FIRST_USER + 2, shadowOf(screen).getResultCode());
        // A callback from the link's thread is still queued as the screen goes.
        Thread link = new Thread(screen::onDeviceConnecting);
        // join() makes sure the callback was posted before the screen is destroyed.
        link.start();
        link.join();
        controller.pause().stop().destroy();
        // The queued callback then runs on a destroyed screen, and the test goes on to the result.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(main).receiveResult(started.intent, shadowOf(screen).getResultCode(), null);
        assertEquals("Robot not connected", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pickerListsFoundDevicesOnceAndBackStartsNothing() {
        MainActivity main = home();
        main.findViewById(R.id.btAdd).performClick();
        IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        BluetoothPickerActivity picker = Robolectric.buildActivity(BluetoothPickerActivity.class, pick.intent).setup().get();
        Intent found = new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS));
        // The same device is broadcast twice, yet the picker must list it once.
        app.sendBroadcast(found);
        app.sendBroadcast(found);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((ListView) picker.findViewById(R.id.ac_list_view)).getCount());

        // Back finishes the picker with no result intent.
        picker.onBackPressed();
        assertTrue(picker.isFinishing());
        shadowOf(main).receiveResult(pick.intent, shadowOf(picker).getResultCode(), null);
        // Drains every activity that main started; none of them may be the robot screen.
        for (IntentForResult next; (next = shadowOf(main).getNextStartedActivityForResult()) != null; ) {
            assertNotEquals(RobotActivity.REQUEST_CODE, next.requestCode);
        }
    }
}
