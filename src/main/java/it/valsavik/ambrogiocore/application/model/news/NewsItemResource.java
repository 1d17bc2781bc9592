/*
 * Wraps one news entry's JSON object and returns its title, url, image and date as strings, each
 * falling back to "error" when its key is absent.
 */
package it.valsavik.ambrogiocore.application.model.news;

import org.json.JSONObject;

public class NewsItemResource {
    private final JSONObject data;

    public NewsItemResource(JSONObject data) {
        this.data = data;
    }

    public String getTitle() {
        return data.optString("title", "error");
    }

    public String getUrl() {
        return data.optString("url", "error");
    }

    public String getImageUrl() {
        return data.optString("image", "error");
    }

    public String getDate() {
        return data.optString("date", "error");
    }
}
