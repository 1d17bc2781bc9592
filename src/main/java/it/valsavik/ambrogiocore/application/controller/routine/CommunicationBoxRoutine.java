/*
 * Drives the communication box from the app. A timer polls its status every two seconds, starting
 * when the routine is constructed, and menu actions posted to the routine's queue send find-base
 * or leave-base commands. The poll runs on the timer's thread and the menu actions run on
 * Routine's worker thread, so they share the latest status through a volatile field. Each accepted
 * poll is reported to the listener under COMMUNICATION_BOX_STATUS, and that same status decides
 * whether a command is sent or a dialog explains why not. Polling begins without start() and ends
 * only through stop().
 */
package it.valsavik.ambrogiocore.application.controller.routine;

import android.app.Activity;
import android.app.AlertDialog;

import it.valsavik.ambrogiocore.R;
import it.valsavik.ambrogiocore.application.model.robots.Robot;
import it.valsavik.ambrogiocore.application.model.robots.RobotMenuItem;
import it.valsavik.ambrogiocore.library.communication.Client;
import it.valsavik.ambrogiocore.library.communication.protocol.protocols.CommBox;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class CommunicationBoxRoutine extends Routine {

    public static final String COMMUNICATION_BOX_STATUS = "cb_status";

    /**
     * Null until the first accepted poll. It is written by the timer thread and read by the worker
     * thread.
     */
    private volatile Byte status;
    private Timer pollTimer;

    public CommunicationBoxRoutine(Activity activity, Client client, Robot robot, RoutineListener listener) {
        super(activity, client, robot, listener);
        pollTimer = new Timer();
        // The delay is zero, so the first status request goes out as soon as the routine is built,
        // before start() is called.
        pollTimer.schedule(new PollTask(), 0, 2000);
    }

    @Override
    public void stop() {
        super.stop();
        // The base stop() only ends the message worker, so the polling timer has to be cancelled
        // separately here.
        pollTimer.cancel();
        pollTimer = null;
    }

    @Override
    protected void handleMessage(Message message) {
        switch (message.getAction()) {
            case MESSAGE_MENU_ACTION:
                // Only menu messages are acted on; a message with any other action is taken off
                // the queue and dropped.
                menuAction((RobotMenuItem) message.getBody());
                break;
        }
    }

    private void menuAction(RobotMenuItem menu) {
        switch (menu.getAction()) {
            case "find_base":
                findBase();
                break;
            case "leave_base":
                leaveBase();
                break;
        }
    }

    private void findBase() {
        // These checks treat status 1 as already searching for home and 2 as charging. Any other
        // value, or no status yet, sends the Home command.
        if (status != null && status == 1) showDialog(activity.getResources().getString(R.string.already_searching_home));
        else if (status != null && status == 2) showDialog(activity.getResources().getString(R.string.already_charging));
        else {
            client.setService((byte) 0x99);
            client.command(new CommBox.Home(), 5);
        }
    }

    private void leaveBase() {
        // Status 3 is treated as already out of base. No status yet sends the Out command.
        if (status != null && status == 3) showDialog(activity.getResources().getString(R.string.already_out_of_base));
        else {
            client.setService((byte) 0x99);
            client.command(new CommBox.Out(), 5);
        }
    }

    private void showDialog(final String message) {
        // findBase and leaveBase run on the worker thread, but an AlertDialog has to be built and
        // shown on the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                (new AlertDialog.Builder(activity))
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        });
    }

    private class PollTask extends TimerTask {
        @Override
        public void run() {
            Map<String, Object> result = client.command(new CommBox.Status(), 5);
            // a value of 1 under "null" means the status is unknown
            if (result != null && ((Byte) result.get("null")) != 1) {
                // The listener receives an int, so a byte status of 2 arrives as Integer 2.
                status = (Byte) result.get("status");
                notifyListener(COMMUNICATION_BOX_STATUS, status.intValue());
            }
        }
    }
}
