package it.valsavik.ambrogiocore.library.utility;

import android.os.Build;

import it.valsavik.ambrogiocore.BuildConfig;

public class Debug {

    /**
     * One line on the phone and the app build, for error reports.
     */
    public static String getString() {
        return String.format("%s %s, Android %s (API %d), app %s r%d",
                Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE, Build.VERSION.SDK_INT,
                BuildConfig.VERSION_NAME, BuildConfig.VERSION_REV);
    }
}
