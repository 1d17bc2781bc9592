/*
 * Parses XML into DOM documents from a local file or an HTTP URL, returning null instead of
 * throwing when the source is missing, unreachable or not well formed. Each call builds a new
 * parser, so calls share no parser state.
 */
package it.valsavik.ambrogiocore.library.robot.commons;

import android.util.Log;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Legge documenti XML da file o da URL. Restituisce null se il documento non c'e' o non e' valido.
 */
public class XmlParser {

    private static final String TAG = "XmlParser";
    /**
     * In milliseconds, used for both the connect and the read timeout: 15 seconds each.
     */
    private static final int TIMEOUT = 15000;

    public static Document getLocalDocument(String path) {
        File file = new File(path);
        // A missing path or a directory returns null without logging.
        if (!file.isFile()) return null;
        try {
            return builder().parse(file);
        } catch (Exception e) {
            Log.d(TAG, "Invalid xml " + path + ": " + e.getMessage());
            return null;
        }
    }

    public static Document getOnlineDocument(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            // Any status other than 200 returns null without reading the body; the finally block
            // still disconnects.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            InputStream in = connection.getInputStream();
            try {
                return builder().parse(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            Log.d(TAG, "Cannot read " + url + ": " + e.getMessage());
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private static DocumentBuilder builder() throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder();
    }
}
