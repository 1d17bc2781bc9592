/*
 * Hosts a RobotFragment that talks to a robot over the connection type and address given at
 * launch. Connection events from ConnectionListener and status from the fragment are turned into a
 * progress dialog or a result code, and the activity finishes. RESULT_FIRST_USER is 1, so the
 * results are 2 for a disconnect, 3 for a failed connection and 4 for status -1. Cancelling the
 * connecting dialog gives RESULT_CANCELED.
 */
package it.valsavik.ambrogiocore.application.controller;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import it.valsavik.ambrogiocore.R;
import it.valsavik.ambrogiocore.application.controller.fragment.RobotFragment;
import it.valsavik.ambrogiocore.library.communication.ConnectionListener;

public class RobotActivity extends AppCompatActivity implements ConnectionListener, RobotFragment.OnDeviceStatusListener {

    private static final String TAG = "RobotActivity";

    public static final int REQUEST_CODE = 923;

    private static final String CONNECTION_TYPE_EXTRA = "type";

    private static final String CONNECTION_ADDRESS_EXTRA = "address";

    private static final String ROBOT_TAG = "_ROBOT_TAG_";
    private Toolbar mToolbar;
    private ProgressDialog loading;

    /**
     * Callers match the result against REQUEST_CODE and read the outcome from the result codes set
     * below.
     */
    public static void startActivityForResult(Activity from, int connectionType, String address) {

        Intent intent = new Intent(from, RobotActivity.class);
        intent.putExtra(CONNECTION_TYPE_EXTRA, connectionType);
        intent.putExtra(CONNECTION_ADDRESS_EXTRA, address);
        from.startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_default);

        setupToolbar();

        addRobotView();

        setupProgress();
    }

    private void addRobotView() {
        // Looked up by tag, so a recreated activity reuses the fragment the fragment manager
        // restored instead of adding a second one.
        RobotFragment frag = (RobotFragment) getSupportFragmentManager().findFragmentByTag(ROBOT_TAG);

        if (frag == null) {     // Device robot fragment not created yet
            // Get the type and address from the parameters
            int connectionType = getIntent().getIntExtra(CONNECTION_TYPE_EXTRA, 0);
            String deviceAddr = getIntent().getStringExtra(CONNECTION_ADDRESS_EXTRA);
            // Add the RobotFragment to do robot communication
            getSupportFragmentManager().beginTransaction().add(R.id.container, RobotFragment.newInstance(connectionType, deviceAddr), ROBOT_TAG).commit();
        }
    }

    private void setupProgress() {
        loading = new ProgressDialog(this, ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT);
        loading.setMessage(getResources().getString(R.string.connecting));
        loading.setIndeterminate(true);
        // The dialog is left cancelable, so back while connecting cancels it, returns
        // RESULT_CANCELED and closes the activity.
        loading.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    private void setupToolbar() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);

        ImageView imageView = (ImageView)mToolbar.findViewById(R.id.logo);
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.logo));
        imageView.setVisibility(View.VISIBLE);

        setSupportActionBar(mToolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
    }

    @Override
    protected void onDestroy() {
        loading.dismiss();
        loading = null;
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Dialog calls are wrapped in runOnUiThread, so they run on the UI thread whichever thread
     * delivers the callback. One that runs after onDestroy finds no dialog and does nothing.
     */
    @Override
    public void onDeviceConnected(String name, String address) {
        // Forwards the connection to the fragment only if it is still attached under its tag.
        RobotFragment frag = (RobotFragment) getSupportFragmentManager().findFragmentByTag(ROBOT_TAG);
        if (frag !=  null)
            frag.deviceConnected();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loading != null)
                    loading.hide();
            }
        });
    }

    @Override
    public void onDeviceConnecting() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loading != null)
                    loading.show();
            }
        });
    }

    @Override
    public void onDeviceDisconnected() {
        try {
            // Gives result 2. Any exception thrown by setResult or finish is swallowed, so it
            // never reaches the caller of the callback.
            setResult(RESULT_FIRST_USER + 1);
            finish();
        } catch (Exception ignored) {}
    }

    @Override
    public void onDeviceConnectionFailed() {
        try {
            // Gives result 3, with exceptions swallowed the same way.
            setResult(RESULT_FIRST_USER + 2);
            finish();
        } catch (Exception ignored) {}
    }

    @Override
    public void onDeviceStatus(int status) {
        switch (status) {
            // Only status -1 is acted on, giving result 4; every other status is ignored.
            case -1:
                setResult(RESULT_FIRST_USER + 3);
                finish();
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // Calls the inherited back handling directly, so up behaves exactly like the back
            // button.
            super.onBackPressed();
            ret = true;
        } else {
            ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }
}
