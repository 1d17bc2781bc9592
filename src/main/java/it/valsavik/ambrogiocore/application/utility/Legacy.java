/*
 * Migrates robots from the old ambrogioremote.db database, read through LegacyRobotManager, into
 * Sugar ORM Robot records. update scans the app's database names case-insensitively. It copies the
 * rows before deleting the old file and its journal, so an exception during the copy leaves the
 * old database in place.
 */
package it.valsavik.ambrogiocore.application.utility;

import android.content.Context;

import it.valsavik.ambrogiocore.application.model.robots.Robot;

import java.io.File;

public class Legacy {
    private static final String TAG = "LEGACY";

    public static void update(Context context) {
        String[] dbNames = context.databaseList();
        for (int i = 0; i < dbNames.length; i++) {
            String dbPath = context.getDatabasePath(dbNames[i]).toString();
            if (dbNames[i].equalsIgnoreCase("ambrogioremote.db")) {
                // map all entities of the old database to the new version
                updateDatabaseToV3(context);
                removeDataBase(dbPath);
            }
        }
    }

    private static void insertDummyRows(Context context) {
        LegacyRobotManager.getInstance(context).listRobots();
        LegacyRobotManager.getInstance(context).insertRobot("00:00:00:00:00:01", (byte)0x10, 100);
        LegacyRobotManager.getInstance(context).insertRobot("00:00:00:00:00:02", (byte)0x20, 200);
    }

    private static void updateDatabaseToV3(Context context) {
        for (LegacyRobotManager.LegacyRobot robot : LegacyRobotManager.getInstance(context).listRobots()) {
            // The legacy label becomes the name and the serial becomes the address.
            Robot newRobot = new Robot(robot.label, robot.serial, robot.programid, robot.revision);
            newRobot.save();
        }
    }

    /**
     * Deletes the journal first if present; returns true only when the main file existed and was
     * deleted.
     */
    private static boolean removeDataBase(String path){
        File db = new File(path);
        File dbJournal = new File(path + "-journal");
        if (dbJournal.exists()) {
            dbJournal.delete();
        }
        if(db.exists()) {
            return db.delete();
        } else {
            return false;
        }
    }
}
