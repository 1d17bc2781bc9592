/*
 * Hosts the robot driving screen. A caller passes a connected client and robot through static
 * fields, and the activity adds a drive fragment. On each resume it checks whether the robot's
 * model needs pairing, then tells the fragment to start its timer with the robot's protocol
 * version. It listens to the client for disconnects and finishes with a result code that tells the
 * caller why it closed: disconnect, refused pairing, requested update or an unknown robot.
 */
package it.valsavik.ambrogiocore.application.controller;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import it.valsavik.ambrogiocore.R;
import it.valsavik.ambrogiocore.application.controller.fragment.DriveFragment;
import it.valsavik.ambrogiocore.application.model.robots.Robot;
import it.valsavik.ambrogiocore.application.model.robots.RobotsResourceManager;
import it.valsavik.ambrogiocore.application.utility.AuthUtility;
import it.valsavik.ambrogiocore.library.communication.Client;
import it.valsavik.ambrogiocore.library.communication.ConnectionListener;

public class DriveActivity extends AppCompatActivity implements ConnectionListener, AuthUtility.AuthDelegate {
    private static final String DRIVE_TAG = "_DRIVE_TAG_";
    public static final int REQUEST_CODE = 334;
    /**
     * Result codes returned to the caller; RESULT_OK is set at creation and is replaced by one of
     * these when the screen closes for that reason.
     */
    public static final int RESULT_DISCONNECTED = 234;
    public static final int RESULT_NOT_AUTHENTICATED = 101;
    public static final int RESULT_UPDATE_REQUESTED = 102;
    private static final String TAG = "DRIVE";

    private Client mClient;
    /**
     * Copied from the robot at creation and used on each resume to look up the robot's model
     * entry.
     */
    private int mProgramId;
    private Toolbar mToolbar;
    private Robot robot;

    /**
     * One-shot handoff from startActivityForResult to onCreate, which clears both after reading;
     * onSaveInstanceState refills them so a recreation in the same process finds them again.
     */
    static Client client_arg;
    static Robot robot_arg;

    DriveFragment mDriveView = null;

    /**
     * Must be used instead of a plain intent, because onCreate reads the client and robot only
     * from the static fields set here.
     */
    public static void startActivityForResult(Activity activity, Client client, Robot robot) {
        Intent intent = new Intent(activity, DriveActivity.class);
        client_arg = client;
        robot_arg = robot;
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_default);

        // The client and robot are handed over through static fields
        mClient = client_arg;
        client_arg = null;

        robot = robot_arg;
        // A process killed in the background and restored here has lost the handoff, and with it
        // the link: there is nothing to drive, so the screen closes.
        if (robot == null) {
            finish();
            return;
        }
        mProgramId = robot_arg.programid;
        robot_arg = null;

        setupToolbar();
        initDriveView();
        // The caller sees RESULT_OK unless a later disconnect, pairing outcome or failed lookup
        // replaces it.
        setResult(RESULT_OK);

    }

    private void setupToolbar() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);

        ImageView logo = (ImageView) mToolbar.findViewById(R.id.logo);
        logo.setImageDrawable(getResources().getDrawable(R.drawable.logo));
        logo.setVisibility(View.VISIBLE);

        setSupportActionBar(mToolbar);

        final ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowHomeEnabled(true);
        ab.setDisplayShowTitleEnabled(false);
    }

    private void initDriveView() {
        // A recreated activity gets its fragment back from the fragment manager under DRIVE_TAG,
        // so a new one is added only when none exists, which avoids two stacked drive views.
        mDriveView = (DriveFragment) getSupportFragmentManager().findFragmentByTag(DRIVE_TAG);
        if (mDriveView == null) {
            mDriveView = DriveFragment.newInstance(mClient, robot);

            getSupportFragmentManager().beginTransaction().add(R.id.container, mDriveView, DRIVE_TAG).commit();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        robot_arg = robot;
        client_arg = mClient;
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // The id is narrowed to a byte, so values above 127 wrap, e.g. 200 becomes -56. When
            // the lookup yields no robot, the call on it throws NullPointerException, which closes
            // the screen with RESULT_CANCELED. Robots that need no pairing go straight to
            // authenticated with protocol version 1.
            if (RobotsResourceManager.instance(this).getRobotByProgramID((byte) mProgramId).needsAuthentication()) {
                authenticate();
            } else {
                authenticated((byte) 1);
            }
        } catch (NullPointerException npe) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    private void authenticate() {
        // Pairing starts 200 ms later on the main thread; AuthUtility reports back through this
        // activity's authenticated, authenticationCancelled or authenticationUpdateRequested.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                AuthUtility.instance().pair(DriveActivity.this, mClient, DriveActivity.this);
            }
        }, 200);
    }

    @Override
    public void authenticated(byte robotProtocolVersion) {
        // The fragment is looked up again instead of relying on mDriveView; if none is attached
        // under the tag, no timer is started.
        mDriveView = (DriveFragment) getSupportFragmentManager().findFragmentByTag(DRIVE_TAG);
        if (mDriveView != null)
            mDriveView.configureAndStartTimer(robotProtocolVersion);
    }

    @Override
    public void authenticationCancelled() {
        setResult(RESULT_NOT_AUTHENTICATED);
        finish();
    }

    @Override
    public void authenticationUpdateRequested() {
        setResult(RESULT_UPDATE_REQUESTED);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean result;
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                // The toolbar's up arrow acts like the back key, so the caller receives whatever
                // result has been set so far.
                super.onBackPressed();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(menuItem);
                break;
        }

        return result;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Added on every start and removed only in onDestroy, so disconnects are also heard while
        // the activity is stopped.
        mClient.addConnectionListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mClient can be null when onCreate finished early without a handoff; in that case onStart
        // never ran, so there is no listener to remove.
        if (mClient != null)
            mClient.removeConnectionListener(this);
    }

    @Override
    public void onDeviceConnected(String name, String address) {

    }

    @Override
    public void onDeviceConnecting() {

    }

    @Override
    public void onDeviceDisconnected() {
        // The caller learns of the lost link from RESULT_DISCONNECTED.
        setResult(RESULT_DISCONNECTED);
        finish();
    }

    @Override
    public void onDeviceConnectionFailed() {

    }
}
