package it.valsavik.ambrogiocore.library.utility;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Scarica un URL HTTP in un file. Il file di destinazione viene sostituito solo a download
 * completato, quindi un errore lascia intatta la copia precedente.
 */
public class Downloader {

    private static final String TAG = "Downloader";
    private static final int TIMEOUT = 15000;

    public interface OnProgressListener {
        /**
         * p va da 0 a 1; exc e' l'errore che ha interrotto il download, altrimenti null.
         */
        public void progress(float p, Exception exc);
    }

    /**
     * Returns true when the server answered 200 and the whole body is in destPath.
     */
    public static boolean download(String url, String destPath, OnProgressListener listener) {
        File dest = new File(destPath);
        File part = new File(destPath + ".part");
        HttpURLConnection connection = null;
        float progress = 0;
        try {
            File parent = dest.getParentFile();
            if (parent != null && !parent.exists()) parent.mkdirs();

            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new java.io.IOException("HTTP " + code + " for " + url);
            }

            long total = connection.getContentLength();
            long done = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                    if (listener != null && total > 0) {
                        progress = (float) done / total;
                        listener.progress(progress, null);
                    }
                }
            } finally {
                out.close();
                in.close();
            }

            if (total > 0 && done != total) {
                throw new java.io.IOException("Incomplete download of " + url);
            }
            if (dest.exists() && !dest.delete()) {
                throw new java.io.IOException("Cannot replace " + destPath);
            }
            if (!part.renameTo(dest)) {
                throw new java.io.IOException("Cannot write " + destPath);
            }
            if (listener != null) listener.progress(1.0f, null);
            return true;
        } catch (Exception e) {
            Log.d(TAG, "Download failed: " + e.getMessage());
            part.delete();
            if (listener != null) listener.progress(progress, e);
            return false;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
