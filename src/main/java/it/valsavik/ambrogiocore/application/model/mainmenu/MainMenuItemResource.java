/*
 * Wraps one menu item's JSON object and reads its title, falling back to "error" when the key is
 * absent.
 */
package it.valsavik.ambrogiocore.application.model.mainmenu;

import org.json.JSONObject;

public class MainMenuItemResource {

    private final JSONObject data;

    public MainMenuItemResource(JSONObject _data) {
        data = _data;
    }

    public String getTitle() {
        return data.optString("title", "error");
    }
}
