/*
 * Checks that Legacy.update moves robots stored through LegacyRobotManager in the old
 * ambrogioremote.db database into the Robot table and deletes that file. It also checks that
 * running the update a second time adds no rows.
 */
package it.valsavik.ambrogiocore.data;

import static org.junit.Assert.*;

import android.content.Context;

import it.valsavik.ambrogiocore.application.model.robots.Robot;
import it.valsavik.ambrogiocore.application.utility.Legacy;
import it.valsavik.ambrogiocore.application.utility.LegacyRobotManager;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LegacyTest {

    @Test
    public void updateMovesOldRobotsIntoRobotTableAndDeletesOldFile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Resetting the singleton makes getInstance build a manager on this test's context, not
        // reuse one holding an earlier test's context.
        Singletons.reset(LegacyRobotManager.class);
        LegacyRobotManager.getInstance(context).insertRobot("00:11:22:33:44:55", (byte) 0xCD, 121);
        LegacyRobotManager.getInstance(context).insertRobot("00:11:22:33:44:66", (byte) 0x01, 240);
        File old = context.getDatabasePath("ambrogioremote.db");
        assertTrue(old.exists());

        Legacy.update(context);

        assertFalse(old.exists());
        List<Robot> robots = Robot.listAll(Robot.class);
        assertEquals(2, robots.size());
        // Rows come back in insertion order. A moved robot's name is set to its address.
        Robot box = robots.get(0);
        assertEquals("00:11:22:33:44:55", box.address);
        assertEquals("00:11:22:33:44:55", box.name);
        assertEquals((byte) 0xCD, box.programid);
        assertEquals(121, box.revision);
        assertEquals(240, robots.get(1).revision);

        // With the old file gone, the second update has nothing to move, so the count stays at two
        // rather than doubling.
        Legacy.update(context);
        assertEquals(2, Robot.listAll(Robot.class).size());
    }
}
