/*
 * Keeps one shared flag saying whether the network is reachable, refreshed from connectivity
 * broadcasts between start and stop. start takes a reading at once and then registers the
 * receiver, whose onReceive overwrites the flag on each broadcast. isReachable only reads the
 * flag, so after stop it keeps the last value seen.
 */
package it.valsavik.ambrogiocore.library.helper;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.widget.Toast;

import it.valsavik.ambrogiocore.R;
import it.valsavik.ambrogiocore.library.utility.Utils;

/**
 * Segue lo stato della rete tra start e stop, dai broadcast di connettivita'.
 */
public class NetworkReachability {

    private static NetworkReachability instance = null;

    private boolean reachable;
    private Context registeredContext;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reachable = Utils.isNetworkAvailable(context);
        }
    };

    public static NetworkReachability getInstance() {
        if (instance == null) {
            instance = new NetworkReachability();
        }
        return instance;
    }

    public void start(Context context) {
        // Drops any earlier registration first, so calling start twice leaves one receiver
        // registered, not two.
        stop(context);
        // stop unregisters from this same stored context, so it must be the one registered with.
        registeredContext = context.getApplicationContext();
        reachable = Utils.isNetworkAvailable(registeredContext);
        registeredContext.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void stop(Context context) {
        if (registeredContext != null) {
            registeredContext.unregisterReceiver(receiver);
            registeredContext = null;
        }
    }

    public boolean isReachable() {
        return reachable;
    }

    public void showUnreachableMessage(Activity activity) {
        Toast.makeText(activity, R.string.network_unreachable, Toast.LENGTH_LONG).show();
    }
}
