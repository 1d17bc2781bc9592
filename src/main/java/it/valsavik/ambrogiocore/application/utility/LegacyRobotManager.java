package it.valsavik.ambrogiocore.application.utility;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Il database ambrogioremote.db delle versioni precedenti, letto solo per la migrazione (Legacy).
 */
public class LegacyRobotManager extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "ambrogioremote.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE = "robots";

    private static LegacyRobotManager instance = null;

    public static class LegacyRobot {
        public String serial;
        public String label;
        public int programid;
        public int revision;
    }

    public static LegacyRobotManager getInstance(Context context) {
        if (instance == null) {
            instance = new LegacyRobotManager(context.getApplicationContext());
        }
        return instance;
    }

    private LegacyRobotManager(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "serial TEXT NOT NULL, label TEXT, programid INTEGER, revision INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * The old app named a robot by its address until the user renamed it. The program id is kept
     * as a signed byte, as the Robot table keeps it.
     */
    public void insertRobot(String serial, byte programid, int revision) {
        ContentValues values = new ContentValues();
        values.put("serial", serial);
        values.put("label", serial);
        values.put("programid", programid);
        values.put("revision", revision);
        getWritableDatabase().insert(TABLE, null, values);
        close();
    }

    /**
     * Reads every robot, then closes the database so that the file can be deleted.
     */
    public List<LegacyRobot> listRobots() {
        List<LegacyRobot> robots = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query(TABLE,
                new String[]{"serial", "label", "programid", "revision"}, null, null, null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                LegacyRobot robot = new LegacyRobot();
                robot.serial = cursor.getString(0);
                robot.label = cursor.isNull(1) ? robot.serial : cursor.getString(1);
                robot.programid = cursor.getInt(2);
                robot.revision = cursor.getInt(3);
                robots.add(robot);
            }
        } finally {
            cursor.close();
            close();
        }
        return robots;
    }
}
