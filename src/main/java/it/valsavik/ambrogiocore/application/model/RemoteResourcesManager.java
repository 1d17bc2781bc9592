/*
 * Keeps one JSON resource, chosen by the subclass, both in memory and in a resources folder under
 * app storage, and refreshes it from a versioned remote folder. The constructor loads whatever
 * copy is already on hand. start() downloads a newer copy and reloads it, and when both the
 * download and the load succeed it notifies every registered listener. Subclasses supply the
 * version, the file name and the debug switch, and react to each successful load in
 * resourceLoaded.
 */
package it.valsavik.ambrogiocore.application.model;

import android.content.Context;
import android.util.Log;

import it.valsavik.ambrogiocore.application.Config;
import it.valsavik.ambrogiocore.library.utility.Downloader;
import it.valsavik.ambrogiocore.library.utility.FileUtility;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public abstract class RemoteResourcesManager {

    private static final String RESOURCE_FOLDER = "resources";
    private static final String TAG = "RemoteResourcesManager";

    protected Context context;
    protected JSONObject data;
    protected String languageCode;
    protected String resourcesUrl;

    private File localResourcePath;

    private List<RemoteResourcesManagerListener> listeners;
    private boolean working;
    private int lastP;

    /**
     * This calls abstract methods before the subclass constructor body runs, so their overrides
     * must not depend on fields that the subclass constructor sets.
     */
    protected RemoteResourcesManager(Context context) {
        this.context = context;
        // For version 3 this gives <databaseUrl>/resources/v3/. The file name is appended for each
        // request.
        resourcesUrl = String.format("%s/" + RESOURCE_FOLDER + "/v%d/", Config.databaseUrl(context), resourceVersion());
        localResourcePath = new File(context.getFilesDir().getPath() + File.separator + RESOURCE_FOLDER);
        if (!localResourcePath.exists()) localResourcePath.mkdir();
        listeners = new ArrayList<>();
        working = false;
        data = null;
        // The language is read once here, so a later change of locale does not change the
        // localized file name.
        languageCode = Locale.getDefault().getLanguage();
        loadResource();
    }

    public boolean start() {
        boolean result;

        // working is true only while _startDownload runs, so a call made during a download returns
        // false. A true result does not mean a file was fetched, since nothing is downloaded when
        // resourceFile() is null.
        if (working) result = false;
        else {
            result = true;
            downloadResource();
        }

        return result;
    }

    // observer model
    public interface RemoteResourcesManagerListener {
        public void onUpdateCompleted(RemoteResourcesManager resourcesManager);
    }

    public void addListener(RemoteResourcesManagerListener listener) {
        // Removing first keeps each listener registered only once, and a listener that is added
        // again moves to the end of the notify order.
        listeners.remove(listener);
        listeners.add(listener);
    }

    public void removeListener(RemoteResourcesManagerListener listener) {
        listeners.remove(listener);
    }

    private void notifyAllListeners() {
        for (RemoteResourcesManagerListener l : listeners) notifyListener(l);
    }

    private void notifyListener(RemoteResourcesManagerListener listener) {
        if (listener != null) listener.onUpdateCompleted(this);
    }

    // resources
    protected abstract int resourceVersion();
    protected abstract String resourceFile();
    protected abstract boolean debug();
    protected abstract void resourceLoaded();

    protected String localPath() {
        return localResourcePath + File.separator + resourceFile();
    }

    protected boolean loadResource() {
        boolean result = false;

        try {
            String filePath = localPath();
            if (debug()) Log.d(TAG, "Loading " + filePath);
            // A downloaded local copy takes precedence over the bundled asset under init/.
            if (FileUtility.exists(filePath)) {
                data = new JSONObject(FileUtility.getStringFromFile(filePath));
            } else if (FileUtility.assetExists(context, "init/" + resourceFile())) {
                data = new JSONObject(FileUtility.readAsset(context, "init/" + resourceFile()));
            }
        } catch (Exception e) { e.printStackTrace(); return result; }

        // If neither file exists, data from an earlier load still counts, so resourceLoaded runs
        // again and true is returned.
        if (data != null) {
            resourceLoaded();
            result = true;
        }
        return result;
    }

    protected void downloadResource() {
        if (resourceFile() != null) {
            _startDownload();
        }
    }

    private String resourceLocalizedFile() {
        String resourceFile;
        if (resourceFile() == null) resourceFile = null;
        else {
            // The name is split at its first dot. With language it, robots.json becomes
            // robots_it.json, a.b.json becomes a_it.b.json, and a name with no dot simply gets _it
            // appended.
            int extensionIndex = resourceFile().indexOf(".");
            String languageCodeString = String.format("_%s", languageCode);
            if (extensionIndex == -1) {
                resourceFile = resourceFile().concat(languageCodeString);
            } else {
                String name = resourceFile().substring(0, extensionIndex);
                String ext = resourceFile().substring(extensionIndex);
                resourceFile = String.format("%s%s%s", name, languageCodeString, ext);
            }
        }
        return resourceFile;
    }

    // tries the localized file first, then the general one
    private void _startDownload() {
        working = true;
        if (debug()) Log.d(TAG, "Download localized: " + resourcesUrl + resourceLocalizedFile());
        if (debug()) Log.d(TAG, "or general: " + resourcesUrl + resourceFile());
        // Because || short-circuits, the general file is requested only if the localized download
        // returns false. Both are saved under the plain resource name, which is the path
        // loadResource reads. Listeners are notified only when a download returns true and the
        // reload produces data.
        if ((Downloader.download(resourcesUrl + resourceLocalizedFile(), localResourcePath.getAbsolutePath() + File.separator + resourceFile(), null)
                || Downloader.download(resourcesUrl + resourceFile(), localResourcePath.getAbsolutePath() + File.separator + resourceFile(), null))
                && loadResource()) notifyAllListeners();
        working = false;
    }
}
