/*
 * Drives a BluetoothSPP link against a SimulatedRobot under Robolectric, and checks what the link
 * and the classes built on it report: connection events, robot recognition, the setup menu
 * exchange and a routine's menu actions. Before each test, connect() builds a fresh robot and
 * link, registers this class as the ConnectionListener and waits for the connected event; close()
 * disconnects after each test. The listener callbacks append plain strings to events, so a test
 * can compare the whole event order as one list. Tests set robot states through the simulated
 * robot's fields (boot mode, refused kernel, program id), then read back what the robot stored or
 * received.
 */
package it.valsavik.ambrogiocore.link;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import it.valsavik.ambrogiocore.R;
import it.valsavik.ambrogiocore.application.controller.routine.CommunicationBoxRoutine;
import it.valsavik.ambrogiocore.application.model.robots.Robot;
import it.valsavik.ambrogiocore.application.model.robots.RobotMenuItem;
import it.valsavik.ambrogiocore.library.communication.ConnectionListener;
import it.valsavik.ambrogiocore.library.communication.bluetooth.BluetoothSPP;
import it.valsavik.ambrogiocore.library.communication.bluetooth.BluetoothState;
import it.valsavik.ambrogiocore.library.robot.programmer.memory.RobotRecognizer;
import it.valsavik.ambrogiocore.library.robot.setup.MenuManager;
import it.valsavik.ambrogiocore.stubs.SimulatedRobot;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The robot link through BluetoothSPP to the simulated robot. */
@RunWith(RobolectricTestRunner.class)
public class RobotLinkTest implements ConnectionListener {
    private static final String ADDRESS = "00:12:6F:00:AB:01";
    /**
     * The test thread polls this list with sleeps while the link reports its events on its own
     * schedule, so a copy-on-write list keeps contains() and the final equality check consistent
     * with concurrent adds.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Both fields are replaced in connect() before every test, so no robot or link state carries
     * from one test to the next.
     */
    private SimulatedRobot robot;
    private BluetoothSPP bt;

    @Before
    public void connect() throws Exception {
        // Built before the link connects, so every test starts against a robot in its default
        // state at ADDRESS.
        robot = new SimulatedRobot(ADDRESS);
        bt = new BluetoothSPP(context);
        // The service is set up, the target chosen and the service byte selected before connect(),
        // because connect() is the call that opens the link.
        bt.setupService();
        bt.setDeviceTarget(false);
        bt.setService((byte) 0x80);
        bt.addConnectionListener(this);
        bt.connect(ADDRESS);
        // Polls every 10 ms, at most 500 times (about 5 s). A timeout does not throw here; the
        // assertions below then fail on the event list instead.
        for (int i = 0; i < 500 && !events.contains("connected " + ADDRESS); i++) Thread.sleep(10);
        // Comparing the exact list also proves that connecting came before connected, and that no
        // failed or disconnected event was logged.
        assertEquals(List.of("connecting", "connected " + ADDRESS), events);
        assertEquals(ADDRESS, bt.getConnectedDeviceAddress());
    }

    @After
    public void close() {
        // reportsClosedAndFailedLinks has already disconnected, so in that test this call runs on
        // a link that is already closed.
        bt.disconnect();
    }

    /**
     * Only the address of the connected device is logged, because the assertions compare it with
     * ADDRESS.
     */
    @Override public void onDeviceConnected(String name, String address) { events.add("connected " + address); }
    @Override public void onDeviceConnecting() { events.add("connecting"); }
    @Override public void onDeviceDisconnected() { events.add("disconnected"); }
    @Override public void onDeviceConnectionFailed() { events.add("failed"); }

    @Test
    public void reportsClosedAndFailedLinks() throws Exception {
        // Closing the link from connect() must log disconnected and leave isConnected() false
        // before the failing reconnect is tried.
        bt.disconnect();
        assertFalse(bt.isConnected());
        // Obtains the RFCOMM socket shadow for the same device and the UUID_OTHER_DEVICE service
        // record, and makes its connect throw, so the reconnect below is expected to fail.
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)
                .createRfcommSocketToServiceRecord(BluetoothState.UUID_OTHER_DEVICE);
        shadowOf(socket).setConnectException(new IOException("refused"));
        bt.connect(ADDRESS);
        // Same 5 s polling as in connect(), this time waiting for the failed event.
        for (int i = 0; i < 500 && !events.contains("failed"); i++) Thread.sleep(10);
        // The first connection, its disconnect, then the refused attempt, which reports connecting
        // and failed with no second connected.
        assertEquals(List.of("connecting", "connected " + ADDRESS, "disconnected", "connecting", "failed"), events);
    }

    @Test
    public void recognizesRunningRobot() {
        RobotRecognizer recognizer = new RobotRecognizer(bt, context);
        byte[] id = new byte[1];
        // For a robot running its application, getProgramId returns false and still fills id[0];
        // the boot case below returns true.
        assertFalse(recognizer.getProgramId(id));
        assertEquals(0x1e, id[0]);
        // The running application reports revision 515 here, against 0 when the id comes from
        // boot.
        assertEquals(515, recognizer.getRevision());
    }

    @Test
    public void recognizesRobotInBootThroughItsKernel() {
        // Switches the main board into boot mode, so recognition has to go through the kernel
        // path.
        robot.main.inBoot = true;
        RobotRecognizer recognizer = new RobotRecognizer(bt, context);
        byte[] id = new byte[1];
        assertTrue(recognizer.getProgramId(id));
        assertEquals(0x1e, id[0]);
        assertEquals(0, recognizer.getRevision());
        // a kernel that does not load leaves the id 0
        robot.refuseKernel = true;
        assertTrue(recognizer.getProgramId(id));
        assertEquals(0, id[0]);
    }

    @Test
    public void walksReadsAndWritesTheSetupMenu() {
        // MenuManager is used through static calls; setClient binds every following menu call to
        // this link.
        MenuManager.setClient(bt);
        assertTrue(MenuManager.menuEnter());
        // menuDown from 0 yields the id of the first top-level entry, the start of the walk below.
        byte first = MenuManager.menuDown((byte) 0);
        List<Bundle> fields = new ArrayList<>();
        // Shared bundle for the children of entry 5 (13 and 14, per the menuDown and menuUp checks
        // below); it starts with id 5 and an empty multipleList that menuGetField appends to.
        Bundle multiple = new Bundle();
        multiple.putByte("id", (byte) 5);
        multiple.putByteArray("multipleList", new byte[0]);
        // Collects one Bundle per top-level entry, following menuNext until it answers
        // MENU_NO_NEXT; 10 entries are expected.
        for (byte id = first; id != MenuManager.MENU_NO_NEXT; id = MenuManager.menuNext(id)) {
            fields.add(MenuManager.menuGetField(context, id, id == 13 || id == 14 ? multiple : null));
        }
        assertEquals(10, fields.size());
        assertEquals("Date", fields.get(0).getString("name"));
        assertEquals(15, fields.get(0).getByte("day"));
        assertEquals(30, fields.get(1).getByte("minute"));
        assertEquals(40, fields.get(2).getShort("value"));
        assertEquals(60, fields.get(2).getShort("max"));
        assertEquals("mm", fields.get(2).getString("desc"));
        assertEquals("Eco", fields.get(3).getString("singleLabel"));
        assertEquals(6, fields.get(4).getByte("type"));
        assertEquals("0123456", fields.get(6).getString("number"));
        // stopTime is an int of seconds: 18 * 3600 = 64800, that is 18 hours.
        assertEquals(18 * 3600, fields.get(7).getInt("stopTime"));
        assertEquals("Ready", fields.get(8).getString("stringValue"));
        assertEquals(20, fields.get(9).getByte("type"));
        // the days of the multiple element, with their selection
        assertEquals(13, (byte) MenuManager.menuDown((byte) 5));
        MenuManager.menuGetField(context, (byte) 13, multiple);
        MenuManager.menuGetField(context, (byte) 14, multiple);
        // Pairs of element id and selection: 13 selected (1), 14 not (0). The second call appended
        // its pair after the first call's pair.
        assertArrayEquals(new byte[]{13, 1, 14, 0}, multiple.getByteArray("multipleList"));
        assertEquals(5, (byte) MenuManager.menuUp((byte) 13));
        // The last child has no successor, which closes the child list.
        assertEquals(MenuManager.MENU_NO_NEXT, (byte) MenuManager.menuNext((byte) 14));

        // Writes reuse the Bundles read above, so the fields a test does not change are sent back
        // with the robot's own values.
        Bundle date = fields.get(0);
        date.putByte("month", (byte) 9);
        assertTrue(MenuManager.menuDateSet(context, (byte) 1, date));
        date.putByte("month", (byte) 13);
        // Month 13 makes menuDateSet return false; the read-back below must therefore still show
        // month 9.
        assertFalse(MenuManager.menuDateSet(context, (byte) 1, date));
        Bundle time = fields.get(1);
        time.putByte("hour", (byte) 7);
        assertTrue(MenuManager.menuTimeSet(context, (byte) 2, time));
        // The value entry's max is 60: 55 is accepted and 70 is refused.
        assertTrue(MenuManager.menuValueSet((byte) 3, (short) 55));
        assertFalse(MenuManager.menuValueSet((byte) 3, (short) 70));
        assertTrue(MenuManager.menuSingleSet((byte) 4, (byte) 12));
        assertFalse(MenuManager.menuSingleSet((byte) 4, (byte) 13));
        // Selects element 14 of entry 5; the robot-side check near the end confirms it.
        assertTrue(MenuManager.menuMultipleSet((byte) 5, (byte) 14, (byte) 1));
        Bundle phone = new Bundle();
        phone.putString("number", "3471234");
        assertTrue(MenuManager.menuPhoneSet((byte) 7, phone));
        Bundle cycle = fields.get(7);
        cycle.putInt("startTime", 6 * 3600);
        assertTrue(MenuManager.menuCycleSet(context, (byte) 8, cycle));
        // The four PIN digits 1,2,3,4 match; changing only the last digit to 5 makes the check
        // fail.
        assertTrue(MenuManager.menuPinCheck((byte) 15, ByteBuffer.wrap(new byte[]{1, 2, 3, 4}), (byte) 4));
        assertFalse(MenuManager.menuPinCheck((byte) 15, ByteBuffer.wrap(new byte[]{1, 2, 3, 5}), (byte) 4));
        assertTrue(MenuManager.eraseCommand());

        // One fresh Bundle collects every getter's output; each getter writes its own keys.
        Bundle read = new Bundle();
        MenuManager.menuDateGet(context, (byte) 1, read);
        MenuManager.menuTimeGet(context, (byte) 2, read);
        MenuManager.menuValueGet((byte) 3, read);
        MenuManager.menuSingleGet((byte) 4, read);
        MenuManager.menuPhoneGet((byte) 7, read);
        MenuManager.menuCycleGet(context, (byte) 8, read);
        // Every value is the last accepted write: month 9 (not 13), value 55 (not 70), single 12
        // (not 13), and startTime 6 * 3600 = 21600.
        assertEquals(List.of(9, 7, 55, 12, "3471234", 6 * 3600), List.of((int) read.getByte("month"),
                (int) read.getByte("hour"), (int) read.getShort("value"), (int) read.getByte("singleSelectedId"),
                read.getString("number"), read.getInt("startTime")));
        // Checks the robot's own store: entry 5 now records element 14 as selected.
        assertEquals(1, ((Number) robot.values.get(5).get("sel14")).intValue());

        assertTrue(MenuManager.menuExit());
        // Entry 1 had a successor while the menu was open; after menuExit, menuNext answers
        // MENU_NO_NEXT even for it.
        assertEquals(MenuManager.MENU_NO_NEXT, (byte) MenuManager.menuNext((byte) 1));
    }

    @Test
    public void commBoxRoutineFindsAndLeavesItsBase() throws Exception {
        // Program id 0xCD, the id the CommBox programmer and packet tests use.
        robot.main.programId = (byte) 0xCD;
        // A real started activity, because the routine shows its refusals as dialogs on it.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The routine's listener pushes each result into this queue, so the test thread can block
        // until a given status arrives.
        LinkedBlockingQueue<Object> statuses = new LinkedBlockingQueue<>();
        CommunicationBoxRoutine routine = new CommunicationBoxRoutine(activity, bt, new Robot(),
                (sender, action, result) -> statuses.add(result));
        routine.start();
        // stop() sits in finally so the routine never outlives the test, even when an assertion
        // fails.
        try {
            awaitStatus(statuses, 0);
            routine.postMessage("menu", new RobotMenuItem("find_base"));
            awaitStatus(statuses, 1);
            routine.postMessage("menu", new RobotMenuItem("find_base"));
            // A second find_base while the robot is searching is answered with a dialog, not a new
            // command.
            assertEquals(activity.getString(R.string.already_searching_home), awaitDialog());
            routine.postMessage("menu", new RobotMenuItem("leave_base"));
            // awaitStatus discards the statuses between 1 and 3, so the test does not depend on
            // status 2 being reported.
            awaitStatus(statuses, 3);
            routine.postMessage("menu", new RobotMenuItem("leave_base"));
            assertEquals(activity.getString(R.string.already_out_of_base), awaitDialog());
            // Each repeated request was refused locally: the robot received each command string
            // exactly once.
            assertEquals(1, robot.commands.stream().filter("CommBox$Home"::equals).count());
            assertEquals(1, robot.commands.stream().filter("CommBox$Out"::equals).count());
        } finally {
            routine.stop();
        }
    }

    /**
     * Waits for one status value, skipping any other values that arrive first.
     */
    private static void awaitStatus(LinkedBlockingQueue<Object> statuses, int status) throws InterruptedException {
        Object s;
        // Each poll waits up to 5 s. A timeout gives null, which ends the loop, and the assertion
        // then fails with null. Example: arrivals 2 then 3 while waiting for 3 skip 2 and return.
        do s = statuses.poll(5, TimeUnit.SECONDS); while (s != null && !s.equals(status));
        assertEquals(status, s);
    }

    private static String awaitDialog() throws InterruptedException {
        // Clears the latest dialog first, so a dialog from an earlier step is not mistaken for the
        // new one.
        ShadowAlertDialog.reset();
        for (int i = 0; i < 300; i++) {
            // Runs the main looper, so a dialog posted from the routine's thread actually gets
            // shown.
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null) return shadowOf(dialog).getMessage().toString();
            Thread.sleep(10);
        }
        // Null after 300 tries of 10 ms (about 3 s) with no dialog; the caller's equality check
        // then fails.
        return null;
    }
}
