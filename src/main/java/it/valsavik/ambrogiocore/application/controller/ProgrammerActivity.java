/*
 * Runs the firmware update screen for one connected robot. It takes a Client and a Robot handed
 * over through static fields. From the robot's program id it picks the ordered set of board
 * programmers to run and shows them as steps with a progress view, a status line and the current
 * revision. The update button goes through update(), which compares the robot's stored revision
 * with the one FirmwareManager offers and may ask before starting the ProgrammerQueue. The queue
 * reports back through the delegate callbacks. These drive the progress view, the status text and
 * the working flag, which also locks the button and back navigation. When the queue completes, a
 * Programmer reads the version back from the robot and saves it, then a completion dialog closes
 * the screen or a failure status stays shown.
 */
package it.valsavik.ambrogiocore.application.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.collect.ImmutableMap;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;

import it.valsavik.ambrogiocore.R;
import it.valsavik.ambrogiocore.application.Config;
import it.valsavik.ambrogiocore.application.controller.update.UpdateController;
import it.valsavik.ambrogiocore.application.model.robots.Robot;
import it.valsavik.ambrogiocore.library.communication.Client;
import it.valsavik.ambrogiocore.library.robot.commons.FirmwareManager;
import it.valsavik.ambrogiocore.library.robot.commons.ImageManager;
import it.valsavik.ambrogiocore.library.robot.commons.PacketManager;
import it.valsavik.ambrogiocore.library.robot.programmer.Programmer;
import it.valsavik.ambrogiocore.library.robot.programmer.ProgrammerQueue;
import it.valsavik.ambrogiocore.library.robot.programmer.devices.AM2000Device;
import it.valsavik.ambrogiocore.library.robot.programmer.devices.AM2000I2C1Device;
import it.valsavik.ambrogiocore.library.robot.programmer.devices.AM2000I2C2Device;
import it.valsavik.ambrogiocore.library.robot.programmer.devices.AM2000LPC11Device;
import it.valsavik.ambrogiocore.library.robot.programmer.devices.AM2000RX2011Device;
import it.valsavik.ambrogiocore.library.robot.programmer.devices.AM2000SerDevice;
import it.valsavik.ambrogiocore.library.robot.programmer.devices.AM3000RX2011Device;
import it.valsavik.ambrogiocore.library.robot.programmer.devices.CommBoxDevice;
import it.valsavik.ambrogiocore.library.robot.programmer.devices.Line200ConfigUpdate;
import it.valsavik.ambrogiocore.library.robot.programmer.devices.M32CUserModeCanAMAuxDevice;
import it.valsavik.ambrogiocore.library.robot.programmer.devices.M32CUserModeCanAccelDevice;
import it.valsavik.ambrogiocore.library.robot.programmer.devices.M32CUserModeCanAccelRX3011Device;
import it.valsavik.ambrogiocore.library.robot.programmer.devices.M32CUserModeCanBrushlessDevice;
import it.valsavik.ambrogiocore.library.robot.programmer.devices.M32CUserModeCanLPC11Device;
import it.valsavik.ambrogiocore.library.robot.programmer.devices.M32CUserModeDevice;
import it.valsavik.ambrogiocore.library.robot.programmer.devices.NautilusDevice;
import it.valsavik.ambrogiocore.library.robot.programmer.devices.NautilusI2C1Device;
import it.valsavik.ambrogiocore.library.robot.programmer.devices.NautilusRX2011Device;
import it.valsavik.ambrogiocore.library.robot.programmer.ui.ProgrammerListAdapter;
import it.valsavik.ambrogiocore.library.robot.programmer.ui.Progress;
import it.valsavik.ambrogiocore.library.utility.Debug;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ProgrammerActivity extends AppCompatActivity implements View.OnClickListener, ProgrammerQueue.ProgrammerQueueDelegate {

    /**
     * Request code the caller gets back in onActivityResult; the two result codes below are set
     * only by the no-firmware dialog in initStepsTable, before the screen finishes.
     */
    public static final int REQUEST_CODE = 802;
    public static final int RESULT_NO_FIRMWARE = 100;
    public static final int RESULT_CHECK_NEW_FIRMWARE = 101;

    /**
     * Handoff slots between startActivityForResult and onCreate, since Client and Robot are not
     * put in the Intent; onCreate reads each once and clears it so the static field does not keep
     * the objects alive after the screen has taken them.
     */
    public static Client client_argument;
    public static Robot robot_argument;

    /**
     * Line keys accepted by checkSupportedConfigVersion; any other string is rejected there.
     */
    private final String L200 = "l200";
    private final String L75 = "l75";
    private final String L30 = "l30";
    private final String NCR = "ncr";

    /**
     * Asset paths of the per-line configuration passed to Line200ConfigUpdate when a queue is
     * built for that line.
     */
    private final String L200_CONFIG = "tools/am2000/line200config.a37";
    private final String L75_CONFIG = "tools/am2000/line75config.a37";
    private final String L30_CONFIG = "tools/am2000/line30config.a37";
    private final String NCR_CONFIG = "tools/am2000/ncrconfig.a37";

    private ListView stepsTable;
    private TextView statusText, revisionText, robotText;
    private Button updateButton;

    private ImageView robotImage;
    private Toolbar mToolbar;

    private ProgrammerQueue queue;
    private Robot robot;
    private Client client;
    /**
     * Set by programmerQueueStepWriting and cleared by start(), so it tells whether the current
     * run has reached the writing phase; the report text marks the progress percentage with it.
     */
    private boolean erased = false;

    /**
     * Kept in fields so the UI-thread runnables and the report builder read the latest values set
     * from any thread.
     */
    private int statusColor;
    private String statusString, revisionString, robotString;

    /**
     * Shared source of firmware paths, revisions and config versions for this robot; also used for
     * the update button label.
     */
    private FirmwareManager firmwareManager;
    private ProgrammerListAdapter stepsAdapter;
    private Progress progress;

    /**
     * True from the first step start until the queue completes or stops; it disables the update
     * button and blocks back navigation.
     */
    private boolean working;


    /**
     * Entry point for callers: refuses to open while the packet database update is running, and
     * otherwise parks client and robot in the static slots before launching, so the arguments are
     * in place when onCreate runs.
     */
    public static void startActivityForResult (Activity activity, Client client, Robot robot) {
        // The check reads UpdateController's working state at call time only; nothing here waits
        // for the download to end.
        if (isDatabaseDownloadInProgress(activity)) {
            showDatabaseDownloadInProgress(activity);
        } else {
            ProgrammerActivity.client_argument = client;
            ProgrammerActivity.robot_argument = robot;
            Intent activityIntent = new Intent(activity, ProgrammerActivity.class);
            activity.startActivityForResult(activityIntent, ProgrammerActivity.REQUEST_CODE);
        }
    }

    /**
     * True while the shared UpdateController reports it is working.
     */
    private static boolean isDatabaseDownloadInProgress(Context context) {
        return UpdateController.getInstance(context).isWorking();
    }

    /**
     * Posts the alert to the UI thread, so it can be called from a background thread; the OK
     * button only closes it.
     */
    private static void showDatabaseDownloadInProgress(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.updating_robot_packets)
                        .setMessage(R.string.wait_database_upgrade)
                        .setPositiveButton(R.string.ok, null)
                        .show();
            }
        });
    }


    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);

        // Fields are reset here because every launch starts with no queue and not working.
        firmwareManager = FirmwareManager.getInstance(this);
        working = false;
        queue = null;
        // Clearing right after reading means a second launch without new arguments sees null
        // instead of the previous robot.
        client = ProgrammerActivity.client_argument;
        ProgrammerActivity.client_argument = null;

        robot = ProgrammerActivity.robot_argument;
        ProgrammerActivity.robot_argument = null;
        // A process killed in the background and restored here has lost the handoff, and with it
        // the link: there is nothing to update, so the screen closes.
        if (robot == null) {
            finish();
            return;
        }

        // Order matters: initStepsTable uses the views and adapter created by initUI, and calls
        // setWorking, which touches updateButton.
        initUI();
        initStepsTable();
        setupToolbar();
    }


    @Override
    public void onDestroy () {
        super.onDestroy();
    }


    /**
     * Binds the views and creates the Progress view and the steps adapter; the adapter starts with
     * no queue until initStepsTable hands one over.
     */
    private void initUI () {
        robotImage = (ImageView) findViewById(R.id.ac_robot_image);
        updateButton = (Button) findViewById(R.id.ac_update_button);
        updateButton.setOnClickListener(this);

        progress = new Progress(this);
        RelativeLayout progressView = (RelativeLayout) findViewById(R.id.ac_progress_view);
        progressView.addView(progress);

        stepsAdapter = new ProgrammerListAdapter(null, this);
        stepsTable = (ListView) findViewById(R.id.ac_steps_table);
        stepsTable.setAdapter(stepsAdapter);

        robotText = (TextView) findViewById(R.id.ac_robot_text);
        statusText = (TextView) findViewById(R.id.ac_status_text);
        revisionText = (TextView) findViewById(R.id.ac_revision_text);
    }

    /**
     * Replaces the default action bar with the layout's toolbar, shows the logo instead of a title
     * and enables the up arrow, which onOptionsItemSelected routes to onBackPressed.
     */
    private void setupToolbar () {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        final ImageView logo = (ImageView) mToolbar.findViewById(R.id.logo);
        logo.setImageDrawable(getResources().getDrawable(R.drawable.logo));
        logo.setVisibility(View.VISIBLE);

        setSupportActionBar(mToolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
    }


    /**
     * Stores the flag first, then posts the UI change; the runnable reads the field when it runs,
     * so two quick calls both show the last value set.
     */
    private void setWorking (boolean w) {
        working = w;
        // Read here, outside the runnable, so the label uses the robot's program id as a byte, the
        // key FirmwareManager expects.
        final byte robotId = (byte) robot.programid;

        runOnUiThread(new Runnable() {
            @Override
            public void run () {
                if (working) {
                    updateButton.setEnabled(false);
                    updateButton.setText(getResources().getString(R.string.updating));
                    ViewHelper.setAlpha(updateButton, 0.7f);
                } else {
                    updateButton.setEnabled(true);
                    // When idle the button shows the revision available for this robot, e.g.
                    // "update to" formatted with 118 if FirmwareManager holds r118, and the
                    // progress bar is cleared for the next run.
                    updateButton.setText(String.format(getResources().getString(R.string.update_to_fmt), firmwareManager.getFirmwareRevision(robotId)));
                    ViewHelper.setAlpha(updateButton, 0.9f);
                    ProgrammerActivity.this.progress.reset();
                }
            }
        });
    }

    /**
     * Safe to call from queue callbacks on any thread: the values go into fields and the TextView
     * update is posted to the UI thread.
     */
    private void setStatus (String text, int color) {
        statusString = text;
        statusColor = color;

        runOnUiThread(new Runnable() {
            @Override
            public void run () {
                statusText.setTextColor(statusColor);
                statusText.setText(statusString);
            }
        });
    }

    /**
     * Fills the robot picture, model name and revision label; the image uses the passed programId
     * while the model name always comes from the robot field.
     */
    private void setRobotAndRevision (byte programId, int revision) {
        // Revision is shown with an "r" prefix, e.g. 291 becomes "r291"; the report later quotes
        // this same string as the starting revision.
        revisionString = "r" + revision;
        robotImage.setImageBitmap(ImageManager.getInstance(this).getImageDrawable(programId));
        robotString = PacketManager.getInstance(this).getRobotModel((byte) robot.programid);

        runOnUiThread(new Runnable() {
            @Override
            public void run () {
                revisionText.setText(revisionString);
                robotText.setText(robotString);
                revisionText.invalidate();
                robotText.invalidate();
            }
        });


    }

    /**
     * Read-back step after a queue run: a modal progress dialog is shown while a fresh Programmer
     * on the same client resets the board, starts its application, polls it and asks its version;
     * then the robot's date and time are set and the dialog closes.
     */
    private void runProgramAndUpdateInformation () {
        runOnUiThread(new Runnable() {
            @Override
            public void run () {
                // Indeterminate and not cancelable, so the user cannot dismiss it while the board
                // is being queried.
                ProgressDialog progress = ProgressDialog.show(ProgrammerActivity.this, null, "Updating informations", true, false);
                byte address = (byte) 0x80;

                // Points the client at the service address used for this read-back before the
                // Programmer is created on it.
                client.setService(address);
                Programmer programmer = new Programmer(client, ProgrammerActivity.this);
                programmer.reset(5);
                programmer.runApplication();
                programmer.poll(5 * 8);

                // Upper byte holds the program id, lower 16 bits the revision
                int value = programmer.getVersion(5);
                // Example: a value of 0x05000123 gives robotId 5 and revision 0x0123, that is 291.
                byte robotId = (byte) ((value >> 24) & 0xFF);
                int revision = value & 0x0000FFFF;

                // A revision of 0 is taken as no answer, so the stored revision and labels are
                // left unchanged and nothing is saved.
                if (revision > 0) {
                    setRobotAndRevision(robotId, revision);
                    robot.revision = revision;
                    robot.save();
                }

                // Runs whether or not a revision was read, before the dialog is dismissed.
                programmer.setDatetime();
                progress.dismiss();
            }
        });
    }


    /**
     * Returns false when the firmware's config version is newer than the highest this app accepts
     * for the line, e.g. a version of 5 against a limit of 4 in Config; an unknown line key is
     * also rejected. A toast explains the refusal, and the caller then builds no queue.
     */
    public boolean checkSupportedConfigVersion (String line, int version) {
        boolean returnValue = true;
        switch (line) {
            case L30:
                if (version > Config.L30_CONFIG) {
                    returnValue = false;
                }
                break;
            case L75:
                if (version > Config.L75_CONFIG) {
                    returnValue = false;
                }
                break;
            case L200:
                if (version > Config.L200_CONFIG) {
                    returnValue = false;
                }
                break;
            case NCR:
                if (version > Config.NCR_CONFIG) {
                    returnValue = false;
                }
                break;
            // Only the four line keys above pass; any other string ends here as unsupported.
            default:
                returnValue = false;
                break;
        }

        // The toast is shown here, so every caller that gets false has already told the user.
        if (!returnValue) {
            Toast.makeText(this, R.string.version_not_supported, Toast.LENGTH_LONG).show();
        }

        return returnValue;
    }

    /**
     * Builds the update plan for this robot: warns when no firmware is available, chooses the
     * programmer list by program id, and either shows the steps with a slide-in animation or
     * reports the robot as not supported.
     */
    public void initStepsTable () {
        // Cleared first so that any branch below that builds nothing, or a rejected config
        // version, leaves queue null and reaches the not-supported status.
        queue = null;
        setWorking(false);
        FirmwareManager firmware = FirmwareManager.getInstance(this);
        byte robotId = (byte) robot.programid;

        // Revision 0 means FirmwareManager has nothing for this robot; the dialog cannot be
        // cancelled, and each button sets a result code for the caller and finishes, while the
        // code below still runs behind it.
        if (firmware.getFirmwareRevision(robotId) == 0) {
            AlertDialog.Builder load_choice = new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.alert))
                    .setMessage(getResources().getString(R.string.no_version_available))
                    .setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.find_updates), new DialogInterface.OnClickListener() {
                        public void onClick (DialogInterface dialog, int id) {
                            setResult(ProgrammerActivity.RESULT_CHECK_NEW_FIRMWARE);
                            finish();
                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick (DialogInterface dialog, int id) {
                            setResult(ProgrammerActivity.RESULT_NO_FIRMWARE);
                            finish();
                        }
                    });
            load_choice.show();
        }


        // Moves the steps list to the right edge of the screen so it starts hidden and is slid in
        // later by the animation.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        ViewHelper.setX(stepsTable, metrics.widthPixels);

        // Main firmware for the robot's main board; without it the robot id is forced to 0, which
        // matches no case, so queue stays null and the status reads not supported.
        String am3000firmware = firmwareManager.getMainFirmwarePathByRobotId(robotId);
        if (am3000firmware == null) {
            robotId = 0;
        }

        // Cases are byte values of the program id, so ids read as negative numbers appear as
        // negative cases; each group builds its own ordered list of boards, and that order is the
        // step order given to the queue and shown in the table.
        switch (robotId) {
            case -89:
            case -59:
            case -58:
                // AM3000 group: the main board plus the CAN boards, each with its own firmware
                // file; the last device also gets a parameter map naming a kernel file.
                queue = new ProgrammerQueue(Arrays.asList(
                        new M32CUserModeDevice.AM3000Device(client, am3000firmware, null, this),
                        new M32CUserModeCanBrushlessDevice.AM3000MotorsDevice(client, firmwareManager.getFirmwarePath("brushless.hex", (byte) robot.programid), null, this),
                        new M32CUserModeCanAMAuxDevice.AM3000DisplayDevice(client, firmwareManager.getFirmwarePath("amaux.mot", (byte) robot.programid), null, this),
                        new M32CUserModeCanAccelDevice.AM3000AccelsDevice(client, firmwareManager.getFirmwarePath("arm.mot", (byte) robot.programid), null, this),
                        new M32CUserModeCanLPC11Device.AM3000CompassesDevice(client, firmwareManager.getFirmwarePath("compass.hex", (byte) robot.programid), null, this),
                        new M32CUserModeCanAccelRX3011Device.AM3000AccelReceiverDevice(client, firmwareManager.getFirmwarePath("rx2011.bin", (byte) robot.programid), null, this),
                        new AM3000RX2011Device(client, firmwareManager.getFirmwarePath("rx2011.bin", (byte) robot.programid), ImmutableMap.of("bridgeSyel", "kernels/am3000/bridgesyel.mot"), this)
                ));
                break;
            case -39:
            case -38:
            case -37:
            case -36:
            case -35:
            case -34:
            case 23:
                // Nautilus group: the main device also receives the robot id, and the last device
                // gets a map naming its kernel file.
                queue = new ProgrammerQueue(Arrays.asList(
                        new NautilusDevice(client, am3000firmware, robotId, null, this),
                        new NautilusI2C1Device.NautilusDriversDevice(client, firmwareManager.getFirmwarePath("brushless.hex", (byte) robot.programid), null, this),
                        new NautilusRX2011Device(client, firmwareManager.getFirmwarePath("beacon.bin", (byte) robot.programid), ImmutableMap.of("bridgeSyel", "kernels/nautilus/bridgeser.mot"), this)
                ));
                break;
            // A single-step queue for this id; the list is built by hand instead of with
            // Arrays.asList, with the same effect for one device.
            case -51: {
                List<Programmer> programmers = new ArrayList<>();
                programmers.add(new CommBoxDevice(client, am3000firmware, robotId, null, this));
                queue = new ProgrammerQueue(programmers);
                break;
            }
            case 1:
            case 2:
            case 3:
            case 4:
            case 9:
            case 10:
            case 17:
                // AM2000-based groups check the firmware's config version for their line first;
                // when it is rejected the queue stays null and the status becomes not supported.
                if (checkSupportedConfigVersion(L200, firmwareManager.getFirmwareConfig((byte) robot.programid))) {
                    queue = new ProgrammerQueue(Arrays.asList(
                            new AM2000Device(client, am3000firmware, null, this),
                            new AM2000I2C1Device.AM2000DisplayDevice(client, firmwareManager.getFirmwarePath("dis3000.a37", (byte) robot.programid), null, this),
                            new AM2000SerDevice.AM2000ReceiverDevice(client, null, ImmutableMap.<String, Object>of("robot", new Byte((byte) robot.programid)), this)
                    ));
                    // The line configuration update is registered as the queue's init programmer,
                    // apart from the listed steps; the config version is passed as a Byte, so only
                    // its low 8 bits are kept, e.g. 200 becomes -56.
                    queue.setInitProgrammer(new Line200ConfigUpdate(client, L200_CONFIG, ImmutableMap.<String, Object>of("configVersion", new Byte((byte) firmwareManager.getFirmwareConfig((byte) robot.programid))), this));
                }
                break;
            case 5:
            case 7:
            case 8:
            case 16:
            case 18:
            case 19:
                if (checkSupportedConfigVersion(L200, firmwareManager.getFirmwareConfig((byte) robot.programid))) {
                    queue = new ProgrammerQueue(Arrays.asList(
                            new AM2000Device(client, am3000firmware, null, this),
                            new AM2000I2C2Device.AM2000MotorsDevice(client, firmwareManager.getFirmwarePath("brushless.hex", (byte) robot.programid), null, this),
                            new AM2000I2C1Device.AM2000DisplayDevice(client, firmwareManager.getFirmwarePath("dis3000.a37", (byte) robot.programid), null, this),
                            new AM2000LPC11Device.AM2000Compass3DDevice(client, firmwareManager.getFirmwarePath("compass.hex", (byte) robot.programid), null, this),
                            new AM2000LPC11Device.AM2000GsmDevice(client, firmwareManager.getFirmwarePath("gsm.hex", (byte) robot.programid), null, this),
                            new AM2000SerDevice.AM2000ReceiverDevice(client, null, ImmutableMap.<String, Object>of("robot", new Byte((byte) robot.programid)), this)
                    ));
                    queue.setInitProgrammer(new Line200ConfigUpdate(client, L200_CONFIG, ImmutableMap.<String, Object>of("configVersion", new Byte((byte) firmwareManager.getFirmwareConfig((byte) robot.programid))), this));
                }
                break;
            case 30:
                // This id uses the NCR limit and the NCR config file, with the same step layout as
                // the other AM2000 groups.
                if (checkSupportedConfigVersion(NCR, firmwareManager.getFirmwareConfig((byte) robot.programid))) {
                    queue = new ProgrammerQueue(Arrays.asList(
                            new AM2000Device(client, am3000firmware, null, this),
                            new AM2000I2C2Device.AM2000MotorsDevice(client, firmwareManager.getFirmwarePath("brushless.hex", (byte) robot.programid), null, this),
                            new AM2000I2C1Device.AM2000DisplayDevice(client, firmwareManager.getFirmwarePath("dis3000.a37", (byte) robot.programid), null, this),
                            new AM2000RX2011Device(client, firmwareManager.getFirmwarePath("rx2011.bin", (byte) robot.programid), null, this)
                    ));
                    queue.setInitProgrammer(new Line200ConfigUpdate(client, NCR_CONFIG, ImmutableMap.<String, Object>of("configVersion", new Byte((byte) firmwareManager.getFirmwareConfig((byte) robot.programid))), this));
                }
                break;
            case 80:
            case 82:
            case 83:
            case 84:
            case 87:
            case 90:
            case 91:
            case 92:
            case 93:
            case 94:
            case 112:
                // The L75 groups share the same limit and config file and differ only in which
                // boards they program.
                if (checkSupportedConfigVersion(L75, firmwareManager.getFirmwareConfig((byte) robot.programid))) {
                    queue = new ProgrammerQueue(Arrays.asList(
                            new AM2000Device(client, am3000firmware, null, this),
                            new AM2000I2C1Device.AM2000DisplayDevice(client, firmwareManager.getFirmwarePath("dis3000.a37", (byte) robot.programid), null, this),
                            new AM2000RX2011Device(client, firmwareManager.getFirmwarePath("rx2011.bin", (byte) robot.programid), null, this)
                    ));
                    queue.setInitProgrammer(new Line200ConfigUpdate(client, L75_CONFIG, ImmutableMap.<String, Object>of("configVersion", new Byte((byte) firmwareManager.getFirmwareConfig((byte) robot.programid))), this));
                }
                break;
            case 81:
            case 88:
            case 95:
                if (checkSupportedConfigVersion(L75, firmwareManager.getFirmwareConfig((byte) robot.programid))) {
                    queue = new ProgrammerQueue(Arrays.asList(
                            new AM2000Device(client, am3000firmware, null, this),
                            new AM2000I2C2Device.AM2000MotorsDevice(client, firmwareManager.getFirmwarePath("brushless.hex", (byte) robot.programid), null, this),
                            new AM2000I2C1Device.AM2000DisplayDevice(client, firmwareManager.getFirmwarePath("dis3000.a37", (byte) robot.programid), null, this),
                            new AM2000LPC11Device.AM2000GsmDevice(client, firmwareManager.getFirmwarePath("gsm.hex", (byte) robot.programid), null, this),
                            new AM2000RX2011Device(client, firmwareManager.getFirmwarePath("rx2011.bin", (byte) robot.programid), null, this)
                    ));
                    queue.setInitProgrammer(new Line200ConfigUpdate(client, L75_CONFIG, ImmutableMap.<String, Object>of("configVersion", new Byte((byte) firmwareManager.getFirmwareConfig((byte) robot.programid))), this));
                }
                break;
            case 96:
            case 99:
                // The L30 groups follow the same pattern with the L30 limit and config file.
                if (checkSupportedConfigVersion(L30, firmwareManager.getFirmwareConfig((byte) robot.programid))) {
                    queue = new ProgrammerQueue(Arrays.asList(
                            new AM2000Device(client, am3000firmware, null, this),
                            new AM2000RX2011Device(client, firmwareManager.getFirmwarePath("rx2011.bin", (byte) robot.programid), null, this)
                    ));
                    queue.setInitProgrammer(new Line200ConfigUpdate(client, L30_CONFIG, ImmutableMap.<String, Object>of("configVersion", new Byte((byte) firmwareManager.getFirmwareConfig((byte) robot.programid))), this));
                }
                break;
            case 97:
            case 113:
                if (checkSupportedConfigVersion(L30, firmwareManager.getFirmwareConfig((byte) robot.programid))) {
                    queue = new ProgrammerQueue(Arrays.asList(
                            new AM2000Device(client, am3000firmware, null, this),
                            new AM2000I2C2Device.AM2000MotorsDevice(client, firmwareManager.getFirmwarePath("brushless.hex", (byte) robot.programid), null, this),
                            new AM2000RX2011Device(client, firmwareManager.getFirmwarePath("rx2011.bin", (byte) robot.programid), null, this)
                    ));
                    queue.setInitProgrammer(new Line200ConfigUpdate(client, L30_CONFIG, ImmutableMap.<String, Object>of("configVersion", new Byte((byte) firmwareManager.getFirmwareConfig((byte) robot.programid))), this));
                }
                break;
            case 100:
            case 101:
            case 107:
            case 108:
                // These L200 ids add the magnet encoder board to the usual AM2000 list.
                if (checkSupportedConfigVersion(L200, firmwareManager.getFirmwareConfig((byte) robot.programid))) {
                    queue = new ProgrammerQueue(Arrays.asList(
                            new AM2000Device(client, am3000firmware, null, this),
                            new AM2000I2C1Device.AM2000DisplayDevice(client, firmwareManager.getFirmwarePath("dis3000.a37", (byte) robot.programid), null, this),
                            new AM2000LPC11Device.AM2000EncMagDualDevice(client, firmwareManager.getFirmwarePath("magnetencoder.hex", (byte) robot.programid), null, this),
                            new AM2000RX2011Device(client, firmwareManager.getFirmwarePath("rx2011.bin", (byte) robot.programid), null, this)
                    ));
                    queue.setInitProgrammer(new Line200ConfigUpdate(client, L200_CONFIG, ImmutableMap.<String, Object>of("configVersion", new Byte((byte) firmwareManager.getFirmwareConfig((byte) robot.programid))), this));
                }
                break;
            case 102:
            case 110:
            case 111:
                if (checkSupportedConfigVersion(L200, firmwareManager.getFirmwareConfig((byte) robot.programid))) {
                    queue = new ProgrammerQueue(Arrays.asList(
                            new AM2000Device(client, am3000firmware, null, this),
                            new AM2000I2C2Device.AM2000MotorsDevice(client, firmwareManager.getFirmwarePath("brushless.hex", (byte) robot.programid), null, this),
                            new AM2000I2C1Device.AM2000DisplayDevice(client, firmwareManager.getFirmwarePath("dis3000.a37", (byte) robot.programid), null, this),
                            new AM2000LPC11Device.AM2000EncMagDualDevice(client, firmwareManager.getFirmwarePath("magnetencoder.hex", (byte) robot.programid), null, this),
                            new AM2000LPC11Device.AM2000GsmDevice(client, firmwareManager.getFirmwarePath("gsm.hex", (byte) robot.programid), null, this),
                            new AM2000RX2011Device(client, firmwareManager.getFirmwarePath("rx2011.bin", (byte) robot.programid), null, this)
                    ));
                    queue.setInitProgrammer(new Line200ConfigUpdate(client, L200_CONFIG, ImmutableMap.<String, Object>of("configVersion", new Byte((byte) firmwareManager.getFirmwareConfig((byte) robot.programid))), this));
                }
                break;
        }


        // Only a built queue gets the animation, row sizing and ready status; otherwise the red
        // status is the only sign that nothing can be updated.
        if (queue != null) {
            // The slide-in starts 700 ms later so the list has been laid out and getWidth is
            // known; it then moves from one width to the right back to 0 over 300 ms.
            stepsTable.postDelayed(new Runnable() {
                @Override
                public void run () {
                    AnimatorSet set = new AnimatorSet();
                    set.playTogether(
                            ObjectAnimator.ofFloat(stepsTable, "translationX", new float[]{
                                    stepsTable.getWidth(), 0}).setDuration(300));
                    set.setDuration(300)
                            .setInterpolator(new DecelerateInterpolator());
                    set.start();
                }
            }, 700);
            // Rows share the list height evenly, e.g. a height of 600 with 3 steps gives rows of
            // 200; every queue built above holds at least one step, so count() is not zero here.
            stepsAdapter.setRowHeight(stepsTable.getHeight() / queue.count());
            stepsAdapter.updateWithQueue(queue);
            // Shows the revision stored on the robot object, which runProgramAndUpdateInformation
            // replaces after a successful read-back.
            setRobotAndRevision((byte) robot.programid, robot.revision);
            setStatus(getResources().getString(R.string.ready), Color.GRAY);
        } else {
            // Reached for an unknown program id, a missing main firmware or a rejected config
            // version.
            setStatus(getResources().getString(R.string.robot_not_supported), Color.RED);

        }
    }

    /**
     * While a queue run is in progress, back shows a notice instead of closing, so the update
     * cannot be left half done through this route.
     */
    @Override
    public void onBackPressed () {
        if (working) {
            runOnUiThread(new Runnable() {

                @Override
                public void run () {
                    AlertDialog.Builder d = new AlertDialog.Builder(ProgrammerActivity.this)
                            .setTitle(getResources().getString(R.string.updating))
                            .setMessage(getResources().getString(R.string.update_cant_stop))
                            .setPositiveButton("Ok", null);
                    d.create().show();
                }

            });
        } else {
            super.onBackPressed();
        }
    }

    public boolean isBackReady () {
        return false;
    }

    /**
     * Stops the queue if one exists; called after both completion and stop so no further run
     * continues on it.
     */
    private void queueReset () {
        if (queue != null) {
            queue.stop();
        }
    }

    /**
     * Clears the previous run's step errors and redraws the table, then decides whether to start.
     * Example with r118 available: a robot at r120 is refused outright when the option flag is
     * set; with the flag off it falls to the next branch and is asked to confirm, as is a robot at
     * exactly r118; a robot at r110 starts at once.
     */
    protected void update () {
        if (queue != null) {
            queue.resetStepErrors();
            refreshStepsTable();

            // Only a strictly newer robot revision is blocked, and only when the resource option
            // is on.
            if (robot.revision > firmwareManager.getFirmwareRevision((byte) robot.programid) && getResources().getBoolean(R.bool.option_disable_previous_updates)) {
                AlertDialog.Builder alert = new AlertDialog.Builder(ProgrammerActivity.this)
                        .setTitle(getResources().getString(R.string.update_not_required))
                        .setMessage(getResources().getString(R.string.already_updated))
                        .setNegativeButton(R.string.ok, null);
                alert.show();
            } else if (robot.revision >= firmwareManager.getFirmwareRevision((byte) robot.programid)) {
                AlertDialog.Builder alert = new AlertDialog.Builder(ProgrammerActivity.this)
                        .setTitle(getResources().getString(R.string.update_not_required))
                        .setMessage(getResources().getString(R.string.already_updated_continue))
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick (DialogInterface dialog, int which) {
                                start();
                            }
                        })
                        .setNegativeButton("No", null);
                alert.show();
            } else {
                start();
            }
        }
    }

    /**
     * The delegate must be set before start so that callbacks from the first step reach this
     * activity.
     */
    private void start () {
        queue.setDelegate(this);
        queue.start();
        // Cleared on each run so a stale writing flag from a previous run does not mark the new
        // one as erased.
        erased = false;
    }

    /**
     * Adapter changes must be applied on the UI thread, and queue callbacks may arrive on another
     * thread.
     */
    protected void refreshStepsTable () {
        runOnUiThread(new Runnable() {
            @Override
            public void run () {
                stepsAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Shown only after an error-free run; OK closes the screen without setting a result code.
     */
    private void showUpdateCompleted () {

        runOnUiThread(new Runnable() {

            @Override
            public void run () {
                new AlertDialog.Builder(ProgrammerActivity.this)
                        .setTitle(R.string.update_completed)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick (DialogInterface dialog, int which) {
                                finish();
                            }

                        })
                        .show();
            }

        });
    }

    /**
     * Handles only the update button; other views do not register this listener.
     */
    @Override
    public void onClick (View v) {
        switch (v.getId()) {
            case R.id.ac_update_button:
                // setWorking disables the button during a run, so this check keeps a second tap
                // from starting a second update.
                if (updateButton.isEnabled()) {
                    update();
                }
                break;
        }
    }


    /**
     * Progress fraction reported by the queue for the current step, passed straight to the
     * progress view.
     */
    @Override
    public void programmerQueuePartialProgress (float p) {
        progress.setProgress(p);
    }

    /**
     * Each step colours the progress view like its row in the table and shows an undefined bar
     * until writing starts; the first step start also switches the screen into the working state.
     */
    @Override
    public void programmerQueueStepStart (int stepNumber) {
        progress.setColor(stepsAdapter.getStepColor(stepNumber));
        progress.setUndefined(true);

        setWorking(true);
        setStatus(getResources().getString(R.string.updating), Color.GRAY);
    }

    /**
     * Writing has begun, so the progress view switches to a defined bar from 0 that the
     * partial-progress callback then advances.
     */
    @Override
    public void programmerQueueStepWriting () {
        progress.setUndefined(false);
        progress.setProgress(0);
        // Marks that this run has reached the writing phase.
        erased = true;
    }

    /**
     * Redraws the table so the finished step's row shows its new state.
     */
    @Override
    public void programmerQueueStepDone (int stepNumber) {
        refreshStepsTable();
    }

    /**
     * A component the queue could not find is reported in blue with its label and the word
     * "ignored", not as a failure.
     */
    @Override
    public void programmerQueueStepComponentNotFound (int stepNumber) {
        setStatus(queue.objectAtIndex(stepNumber).getLabel() + " ignored", Color.BLUE);
    }

    /**
     * The error message replaces the status text in red; the table is redrawn so the failed row is
     * marked.
     */
    @Override
    public void programmerQueueStepFail (int stepNumber, String errorMessage) {
        setStatus(errorMessage, Color.RED);
        refreshStepsTable();
    }

    /**
     * After the last step, the robot's version is read back and the screen returns to idle; the
     * result is then judged by whether any step recorded an error.
     */
    @Override
    public void programmerQueueCompleted () {
        // The read-back is posted to the UI thread, so it runs after this callback returns.
        runProgramAndUpdateInformation();
        setWorking(false);

        // Any step error gives the failure status and no completion dialog, so the screen stays
        // open for another try.
        if (!queue.hasStepErrors()) {
            setStatus(getResources().getString(R.string.update_completed), getResources().getColor(R.color.ac_main_color));
            showUpdateCompleted();
        } else {
            setStatus(getResources().getString(R.string.update_fail), Color.RED);
        }

        // The queue is stopped and the progress view cleared whatever the outcome.
        queueReset();
        progress.reset();
    }

    /**
     * A stopped queue only returns the screen to idle; the status text keeps whatever the last
     * callback set.
     */
    @Override
    public void programmerQueueStopped () {
        setWorking(false);
        queueReset();
    }

    private void sendReport () {
    }

    /**
     * Builds a report bundle from the current screen state: starting and target revision, last
     * status, package version, device id and robot details. A step index of -1 lists every failed
     * component's label, while any other index names that one component and adds the progress
     * reached.
     */
    private void sendReport (final int stepIndex) {
        Bundle params = new Bundle();
        String version = "unknown";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        StringBuilder message = new StringBuilder();
        // Uses revisionString as shown on screen, so the starting revision is the one last
        // displayed, not one read again from the robot.
        message.append(String.format("From: %s\n", revisionString));
        message.append(String.format("To: r%d\n", firmwareManager.getFirmwareRevision((byte) robot.programid)));
        message.append(String.format("%s\n", statusString));

        // Reads the telephony device id as the report's uid.
        params.putString("uid", ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId());
        params.putString("client", getResources().getString(R.string.database).toLowerCase());
        params.putString("type", "1");
        params.putString("version", version);

        // A step index of -1 reports all failed components
        if (stepIndex == -1) {
            String errors = "";
            for (String error : queue.getErrorsLabel()) {
                errors += error + ",";
            }
            params.putString("string0", "errors_csv");
            params.putString("data0", errors);
        } else {
            // Progress is reported as a percentage, e.g. a fraction of 0.456 becomes 46, with
            // "(erased)" added once writing had started in this run.
            message.append(String.format("%%: %d %s\n", Math.round(progress.getProgress() * 100), (erased) ? "(erased)" : ""));
            params.putString("string0", "component");
            params.putString("data0", queue.getLabelForError(stepIndex));
        }

        message.append(String.format("%s\n", Debug.getString()));
        params.putString("message", message.toString());

        params.putString("string1", "robot");
        params.putString("data1", PacketManager.getInstance(this).getRobotModel((byte) robot.programid));
        params.putString("string2", "program_id");
        // The program id is written as two upper-case hex digits, e.g. 100 becomes "0x64".
        params.putString("data2", String.format("0x%02X", robot.programid));
    }

    /**
     * The toolbar's up arrow goes through onBackPressed, so the same guard against leaving during
     * an update applies.
     */
    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }
}
