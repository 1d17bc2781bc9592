/*
 * Runs PacketManager and ImageManager update checks against the WebService started once for the
 * class by the rule. It then reads back through FirmwareManager which packets got installed, and
 * through ImageManager which bitmaps are served. Each test resets the three singletons and seeds
 * the bundled packets and images with Utils.initializeImageAndPackets. It then attaches an Update
 * listener, starts a check and blocks on that listener's latch until the update ends.
 */
package it.valsavik.ambrogiocore.data;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import it.valsavik.ambrogiocore.R;
import it.valsavik.ambrogiocore.library.robot.commons.FirmwareManager;
import it.valsavik.ambrogiocore.library.robot.commons.ImageManager;
import it.valsavik.ambrogiocore.library.robot.commons.PacketManager;
import it.valsavik.ambrogiocore.library.utility.Utils;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;

/** Packet and image updates from the web-service stand-in, installed by FirmwareManager. */
@RunWith(RobolectricTestRunner.class)
public class PacketsAndImagesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @ClassRule
    public static final WebServiceRule server = new WebServiceRule();

    @Before
    public void freshManagers() throws Exception {
        // Runs before each test so no manager keeps state or a context from the previous test,
        // while the server keeps running for the whole class.
        Singletons.reset(PacketManager.class, ImageManager.class, FirmwareManager.class);
    }

    /**
     * One listener type serves both managers. It records the count reported by onCheckCompleted
     * and releases a one-shot latch in onUpdateCompleted, so each check needs a fresh instance.
     */
    static class Update implements PacketManager.PacketManagerListener, ImageManager.ImageManagerListener {
        private final CountDownLatch done = new CountDownLatch(1);
        /**
         * Stays -1 until onCheckCompleted runs. It is volatile so a value written from a callback
         * thread is visible to the test thread reading it after the latch.
         */
        volatile int found = -1;

        public void onCheckCompleted(int count) {
            found = count;
        }

        public void onDownloadCompleted(int current) {
        }

        public void onUpdateCompleted() {
            done.countDown();
        }

        /**
         * Fails the test if no update completes within 30 seconds, then returns the count seen at
         * check time.
         */
        int awaitFound() throws InterruptedException {
            assertTrue(done.await(30, SECONDS));
            return found;
        }
    }

    @Test
    public void packetUpdateInstallsChangedPacketsOnly() throws Exception {
        FirmwareManager firmware = FirmwareManager.getInstance(context);
        Utils.initializeImageAndPackets(context);
        // Before any check, 0xCD carries revision 120 from the bundled packet, the baseline the
        // download must raise.
        assertEquals(120, firmware.getFirmwareRevision((byte) 0xCD));

        PacketManager packets = PacketManager.getInstance(context);
        Update update = new Update();
        packets.setListener(update);
        packets.checkAvailableUpdates();
        // 0x01 is new, 0xCD changed; 0x02 needs config 19, above what its line takes.
        assertEquals(2, update.awaitFound());

        assertEquals(240, firmware.getFirmwareRevision((byte) 0x01));
        assertEquals(18, firmware.getFirmwareConfig((byte) 0x01));
        assertTrue(firmware.getMainFirmwarePathByRobotId((byte) 0x01).endsWith("/0x01/am2000.mot"));
        assertNotNull(firmware.getFirmwarePath("dis3000.a37", (byte) 0x01));
        // Only files belonging to the installed packet resolve to a path: dis3000.a37 is found for
        // 0x01, gsm.hex is not.
        assertNull(firmware.getFirmwarePath("gsm.hex", (byte) 0x01));
        assertEquals(121, firmware.getFirmwareRevision((byte) 0xCD));
        assertEquals(0, firmware.getFirmwareConfig((byte) 0xCD));
        // Because 0x02 was skipped, it has revision 0 and no main firmware path.
        assertEquals(0, firmware.getFirmwareRevision((byte) 0x02));
        assertNull(firmware.getMainFirmwarePathByRobotId((byte) 0x02));
        assertEquals("CommBox", packets.getRobotModel((byte) 0xCD));

        Update again = new Update();
        packets.setListener(again);
        packets.checkAvailableUpdates();
        // Installed revisions now match the server's, so a second check finds nothing and reports
        // 0.
        assertEquals(0, again.awaitFound());

        // The bundled packet (r120) does not replace the downloaded r121.
        Utils.initializeImageAndPackets(context);
        assertEquals(121, firmware.getFirmwareRevision((byte) 0xCD));
    }

    @Test
    public void imageUpdateFetchesChangedImagesAndFallsBackToUnknow() throws Exception {
        ShadowBitmapFactory.setAllowInvalidImageData(false); // a missing file decodes to null, as on a device
        Utils.initializeImageAndPackets(context);
        ImageManager images = ImageManager.getInstance(context);
        AtomicInteger alerts = new AtomicInteger();
        // Counts each call of the image robot listener, so the test can tell whether looking up an
        // unknown id raised an alert.
        images.setImageRobotListener(alerts::incrementAndGet);
        Update update = new Update();
        images.setListener(update);
        images.checkAvailableUpdates();
        // The bundled 0xCD image has the server's md5: only 0x01 is fetched.
        assertEquals(1, update.awaitFound());

        // The downloaded 0x01 image is 4 by 3, while 0xCD keeps its bundled image, which is 3
        // wide.
        Bitmap robot = images.getImageDrawable((byte) 0x01);
        assertEquals(4, robot.getWidth());
        assertEquals(3, robot.getHeight());
        assertEquals(3, images.getImageDrawable((byte) 0xCD).getWidth());
        assertEquals(0, alerts.get());

        // An id with no image file gets a bitmap the size of the bundled unknow drawable.
        Bitmap unknow = BitmapFactory.decodeResource(context.getResources(), R.drawable.unknow);
        Bitmap missing = images.getImageDrawable((byte) 0x55);
        assertEquals(unknow.getWidth(), missing.getWidth());
        assertEquals(unknow.getHeight(), missing.getHeight());
        images.getImageDrawable((byte) 0x56);
        // Across the two unknown ids 0x55 and 0x56, the listener has been called exactly once in
        // total.
        assertEquals(1, alerts.get());
    }
}
