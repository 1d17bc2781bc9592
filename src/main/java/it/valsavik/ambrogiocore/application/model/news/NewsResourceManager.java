/*
 * Supplies the news list held in the news.json remote resource through a single lazily created
 * instance. The overridden hooks give the base RemoteResourcesManager the file name, resource
 * version 1 and a debug flag of true. getList reads the "news" array from the inherited data
 * object and wraps each element in a NewsItemResource, in array order.
 */
package it.valsavik.ambrogiocore.application.model.news;

import android.content.Context;

import it.valsavik.ambrogiocore.application.model.RemoteResourcesManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Implementation of remote resource manager for news
 *
 */
public class NewsResourceManager extends RemoteResourcesManager {
    private static NewsResourceManager instance = null;

    /**
     * Not synchronized; the first call fixes the instance with its context, and later calls ignore
     * the context they pass.
     */
    public static NewsResourceManager instance(Context context) {
        if (instance == null) {
            instance = new NewsResourceManager(context);
        }
        return instance;
    }

    protected NewsResourceManager(Context context) {
        super(context);
    }

    public List<NewsItemResource> getList() {
        JSONArray news = data.optJSONArray("news");
        List<NewsItemResource> items = new ArrayList<>();
        for (int i = 0; i < news.length(); i++) {
            items.add(new NewsItemResource(news.optJSONObject(i)));
        }
        return items;
    }

    @Override
    protected int resourceVersion() {
        return 1;
    }

    @Override
    protected String resourceFile() {
        return "news.json";
    }

    @Override
    protected void resourceLoaded() {

    }

    @Override
    protected boolean debug() {
        return true;
    }
}
