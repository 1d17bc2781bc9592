/*
 * Reads one robot's description object from the robots resource. It turns the "actions" array into
 * menu items and reports whether the robot needs authentication. isUpdateFunctionAvailable
 * rebuilds the action list on every call and scans it for the update keyword, ignoring case.
 */
package it.valsavik.ambrogiocore.application.model.robots;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RobotResource {

    private final JSONObject data;

    public RobotResource(JSONObject data) {
        this.data = data;
    }

    public List<RobotMenuItem> getActions() {
        List<RobotMenuItem> actions = new ArrayList<>();
        JSONArray actionsJson = data.optJSONArray("actions");
        // A missing "actions" key gives an empty list rather than null.
        if (actionsJson != null) {
            for (int i = 0; i < actionsJson.length(); i++) {
                actions.add(new RobotMenuItem(actionsJson.optString(i, "error")));
            }
        }
        return actions;
    }

    public boolean isUpdateFunctionAvailable() {
        for (RobotMenuItem item : getActions()) {
            if (RobotMenuItem.ACTION_UPDATE.equalsIgnoreCase(item.getAction())) {
                return true;
            }
        }
        return false;
    }

    public boolean needsAuthentication() {
        if (data != null) {
            // A missing key and a null data object both count as needing authentication.
            return data.optBoolean("needsAuthentication", true);
        }
        return true;
    }
}
