/*
 * Holds app-wide constants for the file provider, push messaging and per-model configuration
 * numbers, and builds the database download address from string resources.
 */
package it.valsavik.ambrogiocore.application;

import android.content.Context;
import android.content.res.Resources;

import it.valsavik.ambrogiocore.R;

public final class Config
{
    public static final String AUTHORITY = "it.valsavik.nemh2o.fileprovider";
    public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
    public static final String GCM_SHARED_PREFERENCES = "AmbrogioGcm";
    public static final int REMOTE_PROTOCOL_VERSION = 2;
    public static final int NCR_CONFIG = 11;
    public static final int L200_CONFIG = 18;
    public static final int L30_CONFIG = 18;
    public static final int L75_CONFIG = 17;

    public static String databaseUrl(Context context)
    {
        Resources r = context.getResources();
        // The first three resource strings are joined with no separator and the last follows a
        // slash, so parts A, B, C and D give ABC/D.
        return String.format("%s%s%s/%s",
                r.getString(R.string.webservice_url),
                r.getString(R.string.updateservice_url),
                r.getString(R.string.database),
                r.getString(R.string.db_version));
    }
}
