/*
 * Looks up robot descriptions by program id in the robots.json remote resource, through a single
 * lazily created instance. The overridden hooks give the base manager the file name, version 1 and
 * a debug flag of false.
 */
package it.valsavik.ambrogiocore.application.model.robots;

import android.content.Context;

import it.valsavik.ambrogiocore.application.model.RemoteResourcesManager;

import org.json.JSONObject;

/**
 * Implementation of robots resource manager
 *
 */
public class RobotsResourceManager extends RemoteResourcesManager {
    private static final String TAG = "ROBOTSRES";

    private static RobotsResourceManager instance = null;

    public static RobotsResourceManager instance(Context context) {
        if (instance == null) {
            instance = new RobotsResourceManager(context);
        }
        return instance;
    }

    protected RobotsResourceManager(Context context) {
        super(context);
    }

    public RobotResource getRobotByProgramID(byte programid) {
        JSONObject robots = data.optJSONObject("robots");
        // The mask turns the signed byte into 0 to 255, and %02X writes it as two uppercase hex
        // digits. So (byte)0x0A looks up "0A", and (byte)0xF0 looks up "F0" rather than "-16".
        int key = programid & 0xFF;
        JSONObject robot = robots.optJSONObject(String.format("%02X", key));
        // An unknown id yields a resource over an empty object, which gives no actions and reports
        // that authentication is needed.
        if (robot == null) {
            robot = new JSONObject();
        }
        return new RobotResource(robot);
    }

    @Override
    protected int resourceVersion() {
        return 1;
    }

    @Override
    protected String resourceFile() {
        return "robots.json";
    }

    @Override
    protected void resourceLoaded() {

    }

    @Override
    protected boolean debug() {
        return false;
    }
}
