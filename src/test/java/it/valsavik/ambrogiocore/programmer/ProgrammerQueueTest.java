/*
 * Runs firmware update queues of device programmers over a BluetoothSPP link to a SimulatedRobot,
 * and checks both the delegate's step events and what the robot's simulated flash and receiver
 * hold afterwards. connect() gives every test a new robot and an open link, and close() drops the
 * link. Firmware files are written to a TemporaryFolder: srecord builds S2 record text, file
 * writes any text, and am2000Line assembles the two-step L30 queue with a config tool as its init
 * programmer. run() installs this class as the delegate, starts a queue, and gathers the event
 * strings the callbacks put on a blocking queue until completed or stopped.
 */
package it.valsavik.ambrogiocore.programmer;

import static org.junit.Assert.*;

import android.content.Context;

import com.google.common.collect.ImmutableMap;

import it.valsavik.ambrogiocore.library.communication.bluetooth.BluetoothSPP;
import it.valsavik.ambrogiocore.library.robot.programmer.Programmer;
import it.valsavik.ambrogiocore.library.robot.programmer.ProgrammerQueue;
import it.valsavik.ambrogiocore.library.robot.programmer.devices.AM2000Device;
import it.valsavik.ambrogiocore.library.robot.programmer.devices.AM2000RX2011Device;
import it.valsavik.ambrogiocore.library.robot.programmer.devices.AM3000RX2011Device;
import it.valsavik.ambrogiocore.library.robot.programmer.devices.CommBoxDevice;
import it.valsavik.ambrogiocore.library.robot.programmer.devices.Line200ConfigUpdate;
import it.valsavik.ambrogiocore.stubs.SimulatedRobot;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Firmware updates: ProgrammerQueue over the device programmers, through BluetoothSPP to the simulated robot. */
@RunWith(RobolectricTestRunner.class)
public class ProgrammerQueueTest implements ProgrammerQueue.ProgrammerQueueDelegate {
    private static final String ADDRESS = "00:12:6F:00:AB:02";
    /** Main firmware of an L30 robot (id 0x60) at revision 0x012c, at the M16C flash top. */
    private static final byte[] AM2000_MAIN = {0x60, 0, 0x01, 0x2c, 0x11, 0x22, 0x33, 0x44, 0x55};

    /**
     * The rule gives each test a fresh folder and removes it afterwards, so every file written
     * through it is per test.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The delegate callbacks feed this queue and run() blocks on poll, so the events reach the
     * test thread in the order they were reported.
     */
    private final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
    private SimulatedRobot robot;
    private BluetoothSPP bt;

    @Before
    public void connect() throws Exception {
        robot = new SimulatedRobot(ADDRESS);
        bt = new BluetoothSPP(context);
        bt.setupService();
        bt.setDeviceTarget(false);
        bt.connect(ADDRESS);
        // Polls isConnected() every 10 ms for about 5 s; the assertion after the loop turns a
        // timeout into a failure.
        for (int i = 0; i < 500 && !bt.isConnected(); i++) Thread.sleep(10);
        assertTrue(bt.isConnected());
    }

    @After
    public void close() {
        bt.disconnect();
    }

    @Test
    public void am2000LineWritesMainBoardAndReceiver() throws Exception {
        byte[] rx = new byte[250];
        // Receiver image with bytes i * 7 kept to their low 8 bits: for example i = 40 gives 280,
        // stored as 0x18.
        for (int i = 0; i < rx.length; i++) rx[i] = (byte) (i * 7);
        ProgrammerQueue queue = am2000Line(srecord(0xFF0000, AM2000_MAIN), rx);

        // The config tool reports as step 0, then the main board runs as step 0 (start, writing,
        // done), then the receiver as step 1.
        assertEquals(List.of("start 0", "start 0", "writing", "done 0", "start 1", "writing", "done 1", "completed"), run(queue));
        assertFalse(queue.hasStepErrors());
        // The flash holds exactly the nine bytes of the single S2 record.
        assertEquals(AM2000_MAIN.length, robot.main.flash.size());
        // Address 0xFF0007 is base 0xFF0000 plus offset 7, and AM2000_MAIN[7] is 0x44.
        assertEquals(0x44, (int) robot.main.flash.get(0xFF0007L));
        assertArrayEquals(rx, robot.receiver.toByteArray());
        // the version read back as ProgrammerActivity reads it once the queue completed
        Programmer programmer = new Programmer(bt, context);
        bt.setService((byte) 0x80);
        // && skips runApplication when reset fails, and the assertion fails either way.
        assertTrue(programmer.reset(5) && programmer.runApplication());
        // The version packs the first four bytes of AM2000_MAIN: 0x60, 0x00, 0x01, 0x2c give
        // 0x6000012c.
        assertEquals(0x6000012c, programmer.getVersion(5));
    }

    @Test
    public void am2000LineFailures() throws Exception {
        // a refused kernel load fails the config tool: the run ends with step 0 failed
        robot.refuseKernel = true;
        ProgrammerQueue queue = am2000Line(srecord(0xFF0000, AM2000_MAIN), new byte[10]);
        // A failed init programmer ends the run: neither the main board nor the receiver step
        // starts.
        assertEquals(List.of("start 0", "fail 0 Config: upload error", "completed"), run(queue));
        assertEquals(List.of("Config"), queue.getErrorsLabel());
        assertEquals(ProgrammerQueue.STEP_FAILED, queue.getStepState(0));

        // a firmware file with a bad checksum fails its step before anything is erased
        robot.refuseKernel = false;
        queue = am2000Line(srecord(0xFF0000, AM2000_MAIN).replace("S8", "S1040000AAFF\nS8"), new byte[10]);
        List<String> steps = run(queue);
        // Index 2, because "start 0" is logged twice before it: once for the config tool and once
        // for the main board.
        assertEquals("fail 0 Main board: bad checksum at line 3", steps.get(2));
        // The main board failure does not stop the queue: the receiver step still runs and
        // finishes.
        assertEquals(List.of("start 1", "writing", "done 1", "completed"), steps.subList(3, steps.size()));
        assertFalse(robot.commands.contains("Boot$Erase"));

        // a receiver that answers nothing fails its step
        robot.receiverSilent = true;
        // Fails on the step before the last event, so the check does not depend on how many events
        // came earlier.
        steps = run(am2000Line(srecord(0xFF0000, AM2000_MAIN), new byte[10]));
        assertEquals("fail 1 Receiver: upload error", steps.get(steps.size() - 2));
    }

    @Test
    public void am3000ReceiverHandshakeGoesThroughTheMainBoardKernel() throws Exception {
        // the 0xA7 and 0x17 families: bridge kernel on 0x80, the receiver's handshake there too, data on 0x82
        byte[] rx = new byte[200];
        // Receiver image with bytes i * 3, kept to their low 8 bits.
        for (int i = 0; i < rx.length; i++) rx[i] = (byte) (i * 3);
        File rxFile = folder.newFile();
        Files.write(rxFile.toPath(), rx);
        // A one-programmer queue with no init programmer, so only step 0 appears; the option map
        // gives the bridge kernel path.
        ProgrammerQueue queue = new ProgrammerQueue(Arrays.<Programmer>asList(new AM3000RX2011Device(bt, rxFile.getPath(),
                ImmutableMap.<String, Object>of("bridgeSyel", "kernels/am3000/bridgesyel.mot"), context)));

        assertEquals(List.of("start 0", "writing", "done 0", "completed"), run(queue));
        // The whole image reached the receiver, even though the handshake went through the main
        // board kernel.
        assertArrayEquals(rx, robot.receiver.toByteArray());
    }

    @Test
    public void commBoxQueueWritesTheBoxAndReportsRefusals() throws Exception {
        robot.main.programId = (byte) 0xCD;
        List<Programmer> programmers = new ArrayList<>();
        // Intel HEX text for the box; the program id 0xCD given here matches the robot's id set
        // above.
        programmers.add(new CommBoxDevice(bt, file("commbox.hex",
                ":020000040001F9\n:04000000CD000079B6\n:0400040001020304EE\n:00000001FF\n"), (byte) 0xCD, null, context));
        ProgrammerQueue queue = new ProgrammerQueue(programmers);

        assertEquals(List.of("start 0", "writing", "done 0", "completed"), run(queue));
        // The expected image starts at 0x10000, with 0x79 at 0x10003 and 4 at 0x10007.
        assertEquals(0x10000L, (long) robot.main.flash.firstKey());
        assertEquals(0x79, (int) robot.main.flash.get(0x10003L));
        assertEquals(4, (int) robot.main.flash.get(0x10007L));
        assertEquals((byte) 0xCD, robot.main.programId);
        assertEquals(0x79, robot.main.revision);

        // run again as ProgrammerActivity.update does: errors reset, then refusals fail the step
        robot.refuseErase = true;
        // The same queue object is run again, so its step errors are cleared first, as the comment
        // above says.
        queue.resetStepErrors();
        assertEquals(List.of("start 0", "fail 0 LPC12_COMMBOX: erase error", "completed"), run(queue));
        robot.refuseErase = false;
        // Erase is allowed again, so this run fails only on the refused kernel.
        robot.refuseKernel = true;
        queue.resetStepErrors();
        assertEquals(List.of("start 0", "fail 0 LPC12_COMMBOX: upload error", "completed"), run(queue));
        // The label reported for step 0 is the one that appears in the fail messages above.
        assertEquals("LPC12_COMMBOX", queue.getLabelForError(0));
    }

    /** The L30 queue as ProgrammerActivity builds it (program ids 96, 99). */
    private ProgrammerQueue am2000Line(String main, byte[] rx) throws Exception {
        File rxFile = folder.newFile();
        // The receiver image is written as raw bytes, not as records, and its path is passed to
        // the receiver device.
        Files.write(rxFile.toPath(), rx);
        // List order sets the step numbers: the main board is step 0 and the receiver is step 1.
        ProgrammerQueue queue = new ProgrammerQueue(Arrays.asList(
                new AM2000Device(bt, file("am2000.a37", main), null, context),
                new AM2000RX2011Device(bt, rxFile.getPath(), null, context)));
        // The config tool runs before step 0 as the init programmer; its failure ends the whole
        // run, as am2000LineFailures shows.
        queue.setInitProgrammer(new Line200ConfigUpdate(bt, "tools/am2000/line30config.a37",
                ImmutableMap.<String, Object>of("configVersion", (byte) 18), context));
        return queue;
    }

    private List<String> run(ProgrammerQueue queue) throws InterruptedException {
        // Events from an earlier run are dropped, so a reused queue reports only its new run.
        events.clear();
        queue.setDelegate(this);
        queue.start();
        List<String> seen = new ArrayList<>();
        String e;
        do {
            // Each event may take up to 60 s. A timeout adds null to the list and ends the loop,
            // so the assertions then see a null entry.
            e = events.poll(60, TimeUnit.SECONDS);
            seen.add(e);
        } while (e != null && !e.equals("completed") && !e.equals("stopped"));
        return seen;
    }

    private String file(String name, String text) throws Exception {
        // A fixed name under the folder root, so am2000Line calls in one test overwrite the same
        // am2000.a37; Files.write truncates by default.
        File f = new File(folder.getRoot(), name);
        Files.write(f.toPath(), text.getBytes("US-ASCII"));
        return f.getPath();
    }

    /** An S2 (24-bit address) file of data. */
    private static String srecord(int address, byte[] data) {
        // Count byte, three address bytes, the data, and a last slot that the loop leaves unused
        // because the checksum is appended separately.
        int[] r = new int[data.length + 5];
        // The count covers address, data and checksum: 3 + 9 + 1 = 13 (0x0D) for the nine bytes of
        // AM2000_MAIN.
        r[0] = data.length + 4;
        // Big-endian 24-bit address: 0xFF0000 gives FF, 00, 00.
        r[1] = address >> 16 & 0xff;
        r[2] = address >> 8 & 0xff;
        r[3] = address & 0xff;
        StringBuilder s = new StringBuilder("S0030000FC\nS2");
        int sum = 0;
        for (int i = 0; i < r.length - 1; i++) {
            // Data bytes are copied in while the loop runs, so the sum and the hex text cover them
            // too.
            if (i >= 4) r[i] = data[i - 4] & 0xff;
            sum += r[i];
            s.append(String.format("%02X", r[i]));
        }
        // Checksum is the ones' complement of the low byte of the sum of the count, address and
        // data bytes; a fixed S8 line then ends the file.
        return s.append(String.format("%02X\nS804000000FB\n", ~sum & 0xff)).toString();
    }

    @Override public void programmerQueueStepStart(int step) { events.add("start " + step); }
    @Override public void programmerQueueStepWriting() { events.add("writing"); }
    /**
     * Progress is ignored, so the event lists stay the same however often progress is reported.
     */
    @Override public void programmerQueuePartialProgress(float p) { }
    @Override public void programmerQueueStepDone(int step) { events.add("done " + step); }
    @Override public void programmerQueueStepComponentNotFound(int step) { events.add("not found " + step); }
    @Override public void programmerQueueStepFail(int step, String message) { events.add("fail " + step + " " + message); }
    @Override public void programmerQueueCompleted() { events.add("completed"); }
    @Override public void programmerQueueStopped() { events.add("stopped"); }
}
