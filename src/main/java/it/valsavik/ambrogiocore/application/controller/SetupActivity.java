package it.valsavik.ambrogiocore.application.controller;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import it.valsavik.ambrogiocore.R;
import it.valsavik.ambrogiocore.application.controller.fragment.SetupFragment;
import it.valsavik.ambrogiocore.application.model.robots.Robot;
import it.valsavik.ambrogiocore.library.communication.Client;
import it.valsavik.ambrogiocore.library.communication.ConnectionListener;
import it.valsavik.ambrogiocore.library.robot.setup.MenuManager;
import it.valsavik.ambrogiocore.library.robot.setup.elements.ElementFragment;

/**
 * Shows the setup menu for a Client and Robot passed in static fields. It finishes with
 * RESULT_DISCONNECTED when the client reports a disconnect.
 */
public class SetupActivity extends AppCompatActivity implements ConnectionListener {

    private Toolbar mToolbar;

    private Client client;
    public static Client client_argument;

    public static Robot robot_argument;

    private Robot robot;

    private String mTitle;

    public static final int RESULT_DISCONNECTED = 234;

    private static final int REQUEST_CODE = 590;

    private static final String SETUP_TAG = "_SETUP_TAG_";

    public static void startActivityForResult(Activity from, Client client, Robot robot) {
        // Put the arguments in static fields; they are picked up in onCreate
        client_argument = client;
        robot_argument = robot;
        Intent intent = new Intent(from, SetupActivity.class);
        from.startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup);

        // Both fields are consumed here and cleared, so each launch has to set them again;
        // onSaveInstanceState sets them again for a recreated instance.
        client = client_argument;
        client_argument = null;

        robot = robot_argument;
        robot_argument = null;

        // A process killed in the background and restored here has lost the handoff, and with it
        // the link: there is nothing to set up, so the screen closes.
        if (client == null) {
            finish();
            return;
        }

        // Set before the setup fragment is added.
        MenuManager.setClient(client);

        // On recreation the fragment manager restores the container contents itself.
        if (savedInstanceState == null) {

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, SetupFragment.newInstance(client, robot), SETUP_TAG)
                    .commit();
        }

        // After each back-stack change, the fragment now in the container supplies the toolbar
        // title. The cast requires every container fragment to be an ElementFragment. Returning to
        // the root SetupFragment finishes the activity.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                ElementFragment currFrag = ((ElementFragment) getSupportFragmentManager().findFragmentById(R.id.container));
                if (currFrag instanceof SetupFragment)
                    SetupActivity.this.finish();
                SetupActivity.this.mTitle = currFrag.getName();
                setupToolbar();
            }
        });

        // mTitle is still null here, so the title starts empty.
        setupToolbar();
    }

    private void setupToolbar() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView title = (TextView) mToolbar.findViewById(R.id.titleBar);
        title.setText(mTitle);
        title.setVisibility(View.VISIBLE);
        setSupportActionBar(mToolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        client.addConnectionListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (client != null)
            client.removeConnectionListener(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Refills the static handoff so the recreated instance's onCreate finds the same client
        // and robot again.
        client_argument = client;
        robot_argument = robot;
    }

    /**
     * Method called when Ambrogio connects to the phone
     *
     * @param robotName    the robotName of the connected device
     * @param robotAddress the address of the connected device
     */
    @Override
    public void onDeviceConnected(String robotName, String robotAddress) {
    }

    /**
     * Method called when Ambrogio is trying to connect to the phone
     */
    @Override
    public void onDeviceConnecting() {
    }

    /**
     * Method called when the device disconnects; closes the activity with RESULT_DISCONNECTED
     */
    @Override
    public void onDeviceDisconnected() {
        setResult(RESULT_DISCONNECTED);
        finish();
    }

    /**
     * Method called when connection fails
     */
    @Override
    public void onDeviceConnectionFailed() {
    }

    /**
     * Back leaves one setup level, marked on the setup fragment so that the root it comes back to
     * leaves the robot's menu; it is refused while the element on top is still loading. With the
     * setup fragment itself on top there is nothing to pop (SetupFragment also calls this from
     * inside a pop, when the fragment manager cannot pop again): the screen closes.
     */
    @Override
    public void onBackPressed() {
        SetupFragment setup = (SetupFragment) getSupportFragmentManager().findFragmentByTag(SETUP_TAG);
        if (setup == null || !setup.isBackAllowed()) {
            finish();
        } else if (setup.isBackReady()) {
            setup.back();
            super.onBackPressed();
        }
    }

    /**
     * Up is treated as back, which leaves one setup level.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        switch (item.getItemId()) {
            // Respond to a click on the "Up" arrow button in the app bar
            case android.R.id.home:
                onBackPressed();
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }
}
