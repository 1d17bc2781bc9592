/*
 * Pairs the app with a robot over a Client and reports the outcome to an AuthDelegate, showing
 * dialogs along the way. pair stores the activity, client and delegate in the singleton's fields,
 * then sends the pair request until a usable reply arrives or nine attempts are spent. A missing
 * or flagged reply prompts the user to update the robot. Result 0 means refused and starts a
 * one-second retry timer behind a cancellable progress dialog. Any other result is a protocol
 * version, which is checked against Config.REMOTE_PROTOCOL_VERSION. The dialogs and timer read the
 * shared fields, so a later pair call redirects their callbacks to the new delegate.
 */
package it.valsavik.ambrogiocore.application.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.google.common.collect.ImmutableMap;

import it.valsavik.ambrogiocore.R;
import it.valsavik.ambrogiocore.application.Config;
import it.valsavik.ambrogiocore.library.communication.Client;
import it.valsavik.ambrogiocore.library.communication.protocol.protocols.Remote;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Singleton deputed to authenticate with a robot
 *
 */
public class AuthUtility {
    /**
     * Overwritten on each pair call and read later by dialog listeners and timer ticks.
     */
    private Activity activity;
    private AuthDelegate delegate;
    private Client client;
    private ProgressDialog retryAlert;
    private Timer pairTimer;
    /**
     * Volatile because a timer tick compares it with itself to detect that it was stopped or
     * replaced from another thread.
     */
    private volatile TimerTask pairScheduler;
    private static AuthUtility instance = null;

    /**
     * Not synchronized; one shared instance holds all pairing state.
     */
    public static AuthUtility instance() {
        if (instance == null) {
            instance = new AuthUtility();
        }
        return instance;
    }

    /**
     * Returns true when paired or when the update prompt was shown, and false when refused or the
     * version is too new. With showDialog false, a supported version goes straight to
     * delegate.authenticated on the calling thread.
     */
    private boolean pairWithSuccessDialog(Activity activity, Client client, AuthDelegate delegate, boolean showDialog) {
        this.activity = activity;
        this.delegate = delegate;
        this.client = client;
        this.retryAlert = null;

        Map<String, Object> reply = sendPairCommand();

        // A "null" flag of 1 is handled like no reply: the robot-out-of-date prompt is shown and
        // true is returned.
        if (reply == null || ((Byte)reply.get("null") == 1)) {
            showUpdateRobotDialog();
            return true;
        }

        byte result = (Byte)reply.get("result");

        if (result == 0) {

            // pairing failed
            showFailureDialog();
            return false;

        } else {
            // Example: reply byte 0xFF becomes version 0 and passes the check, while 0x02 passes
            // only if the configured version is at least 2.
            if (result == (byte)0xFF) { // 0xFF is treated as protocol version 0
                result = 0;
            }
            if (result > Config.REMOTE_PROTOCOL_VERSION) {
                showUnsupportedProtocolDialog();
                return false;
            }
            if (showDialog) {
                // pairing ok
                showSuccessDialog(result);
            } else {
                if (delegate != null){
                    delegate.authenticated(result);
                }
            }
            return true;
        }
    }

    /**
     * Always takes the path without a success dialog, so a supported version is reported to the
     * delegate at once.
     */
    public boolean pair(Activity activity, Client client, AuthDelegate delegate) {
        return pairWithSuccessDialog(activity, client, delegate, false);
    }

    private void showFailureDialog() {
        // With this option off, nothing is shown and no retry starts, so pair just returns false
        // and the delegate hears nothing.
        if (activity.getResources().getBoolean(R.bool.option_show_pair_messages)) {
            // The dialog is indeterminate and cancelable; cancelling stops the retry timer and
            // tells the delegate.
            retryAlert = ProgressDialog.show(activity, activity.getResources().getString(R.string.authentication_required),
                    activity.getResources().getString(R.string.not_authenticated), true, true, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            stopScheduledPairCommand();
                            if (delegate != null) {
                                delegate.authenticationCancelled();
                            }
                        }
                    });
            startScheduledPairCommand();
        }
    }

    private void showUnsupportedProtocolDialog() {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.ops)
                .setMessage(R.string.remote_protocol_not_supported)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (delegate != null) {
                            delegate.authenticationCancelled();
                        }
                    }
                })
                .show();
    }

    private Map<String, Object> sendPairCommand() {
        // retry until a valid reply arrives, at most 9 attempts
        Map<String, Object> reply = null;
        int count = 0;
        client.setService((byte)0x83);
        // The loop stops at the first reply whose "null" flag isn't 1. After nine misses, the last
        // reply is returned even if it is still null or flagged, and callers treat that as out of
        // date.
        while ((reply == null || ((Byte)reply.get("null") == 1)) && ++count < 10) {
            reply = client.command(new Remote.PairRequest(), ImmutableMap.of("id", (Object)client.getUUID()), 1);
        }
        return reply;
    }

    private void startScheduledPairCommand() {
        // A timer left from an earlier refusal is stopped first.
        stopScheduledPairCommand();
        pairScheduler = new TimerTask() {
            @Override
            public void run() {
                Map<String, Object> reply = sendPairCommand();
                // A tick whose timer was stopped meanwhile, by a cancel or a newer timer, reports
                // nothing.
                if (reply == null || ((Byte)reply.get("null") == 1) || ((Byte)reply.get("result") == 0) || pairScheduler != this) {
                    // Refusals and unusable replies leave the timer running for the next tick.
                    return;
                }
                byte result = (Byte)reply.get("result");
                if (result == (byte)0xFF) { // 0xFF is treated as protocol version 0
                    result = 0;
                }
                // pairing ok
                retryAlert.dismiss();
                // Cancelling from within its own task lets this run finish but prevents any
                // further ticks.
                stopScheduledPairCommand();
                // The version check moves to the UI thread because it builds a dialog;
                // showSuccessDialog switches threads itself.
                if (result > Config.REMOTE_PROTOCOL_VERSION) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showUnsupportedProtocolDialog();
                        }
                    });
                } else {
                    showSuccessDialog(result);
                }
            }
        };
        pairTimer = new Timer();
        // The first attempt runs at once and later ones one second apart; each tick may itself
        // send up to nine requests.
        pairTimer.schedule(pairScheduler, 0, 1000);
    }

    /**
     * Does nothing when no timer is running; both fields are cleared together so a second call is
     * harmless.
     */
    private void stopScheduledPairCommand() {
        if (pairTimer != null) {
            pairScheduler.cancel();
            pairTimer.cancel();
            pairScheduler = null;
            pairTimer = null;
        }
    }

    private void showUpdateRobotDialog() {
        // With the option off, the caller still gets true from pair and the delegate is never
        // called.
        if (activity.getResources().getBoolean(R.bool.option_show_pair_messages)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Not cancelable, so the user must choose update or cancel, and each choice is
                    // reported to the delegate.
                    new AlertDialog.Builder(activity)
                            .setTitle(R.string.alert)
                            .setMessage(R.string.robot_out_dated)
                            .setCancelable(false)
                            .setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (delegate != null) {
                                        delegate.authenticationUpdateRequested();
                                    }
                                }
                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (delegate != null) {
                                        delegate.authenticationCancelled();
                                    }
                                }
                            })
                            .show();
                }
            });
        }
    }

    /**
     * The delegate learns the version only when OK is pressed, since the dialog cannot be
     * dismissed any other way.
     */
    private void showSuccessDialog(final byte protocolVersion) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.congratulations)
                        .setMessage(R.string.authenticated)
                        .setCancelable(false)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (delegate != null) {
                                    delegate.authenticated(protocolVersion);
                                }
                            }
                        })
                        .show();
            }
        });
    }

    /**
     * authenticated runs on pair's calling thread when no dialog is shown, otherwise from a dialog
     * button. The other two callbacks come only from dialog buttons or the cancel listener.
     */
    public interface AuthDelegate {
        void authenticated(byte protocolVersion);
        void authenticationUpdateRequested();
        void authenticationCancelled();
    }
}
