/*
 * Runs the app's main screen. On creation it restarts Bluetooth, starts network monitoring and, on
 * Android 6 and later, walks a chain of runtime permission requests before initialising data. That
 * initialisation runs in a background task that updates the legacy database, packets and images,
 * and then the resource managers. The home fragment is shown on every resume, and fragment and
 * drawer actions are routed through this activity to Bluetooth device picking, the robot screen,
 * the web view, manuals or a version dialog. Results from the picker and the robot screen become
 * connections or user messages, while updateInProgress keeps a second initialisation from starting
 * while one runs.
 */
package it.valsavik.ambrogiocore.application.controller;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import it.valsavik.ambrogiocore.R;
import it.valsavik.ambrogiocore.application.controller.fragment.HomeFragment;
import it.valsavik.ambrogiocore.application.controller.fragment.NavigationDrawerFragment;
import it.valsavik.ambrogiocore.application.controller.fragment.RobotFragment;
import it.valsavik.ambrogiocore.application.controller.update.UpdateController;
import it.valsavik.ambrogiocore.application.controller.update.UpdateDialog;
import it.valsavik.ambrogiocore.application.model.mainmenu.MainMenuResourceManager;
import it.valsavik.ambrogiocore.application.model.manuals.ManualsResourceManager;
import it.valsavik.ambrogiocore.application.model.news.NewsResourceManager;
import it.valsavik.ambrogiocore.application.model.robots.RobotsResourceManager;
import it.valsavik.ambrogiocore.application.utility.Legacy;
import it.valsavik.ambrogiocore.application.view.MenuDrawer;
import it.valsavik.ambrogiocore.library.base.controller.fragment.BaseFragment;
import it.valsavik.ambrogiocore.library.communication.bluetooth.BluetoothPickerActivity;
import it.valsavik.ambrogiocore.library.communication.bluetooth.BluetoothSPP;
import it.valsavik.ambrogiocore.library.communication.bluetooth.BluetoothState;
import it.valsavik.ambrogiocore.library.helper.ImageLoaderHelper;
import it.valsavik.ambrogiocore.library.helper.NetworkReachability;
import it.valsavik.ambrogiocore.library.robot.commons.PacketManager;
import it.valsavik.ambrogiocore.library.utility.Utils;

public class MainActivity extends AppCompatActivity implements BaseFragment.OnFragmentInteractionListener, MenuDrawer.OnActionClickListener {

    /**
     * The only position the fragment switch builds; any other index shows an error dialog.
     */
    private static final int FRAGMENT_HOME = 0;
    private Toolbar mToolbar;
    private NavigationDrawerFragment mNavigationDrawerFragment;
    private FloatingActionButton mAddFab;


    /**
     * Request codes for the three permission steps; onRequestPermissionsResult uses them to tell
     * the steps apart.
     */
    private final int EXTERNAL_STORAGE_PERMISSION_CODE = 1;
    private final int FINE_LOCATION_PERMISSION_CODE = 2;
    private final int READ_PHONE_STATE_PERMISSION_CODE = 3;

    /**
     * Raised on the UI thread when InitAsyncTask starts and cleared when it finishes; the
     * update-database menu item checks it.
     */
    private boolean updateInProgress = false;
    /**
     * Progress view handed to UpdateController through initResources; InitAsyncTask hides it at
     * start.
     */
    private UpdateDialog updateDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initImageLoader();
        initViews();
        initToolbar();

        initBluetoothAdapter();

        // Init newtwork
        NetworkReachability.getInstance().start(this);

        // Below API 23 permissions are granted at install, so initialisation starts at once; from
        // 23 the permission chain starts it, with alertUser false so that no rationale dialog
        // comes first.
        if (Build.VERSION.SDK_INT >= 23)
            checkUserPermission(false);
        else
            initApplication();
    }

    private void initImageLoader() {
        // Configured once per process; later activity creations find it already set and skip this.
        if (!ImageLoaderHelper.isConfigured()) {
            ImageLoaderHelper.configure(this);
        }
    }

    private boolean initResources() {
        // The && chain stops at the first manager whose start returns false, so the later ones are
        // skipped; e.g. if robots fail, news, manuals and the update check never start. The only
        // caller ignores the returned value.
        return MainMenuResourceManager.instance(this).start() &&
                RobotsResourceManager.instance(this).start() &&
                NewsResourceManager.instance(this).start() &&
                ManualsResourceManager.instance(this).start() &&
                UpdateController.getInstance(this).startUpdate(updateDialog);
    }

    /**
     * Each call starts a new InitAsyncTask; callers that must avoid overlap check updateInProgress
     * first, as updateDatabase does.
     */
    private void initApplication() {
        //TODO:AZ: verificare se la init dell'applicazione va eseguita sempre in modo asincrono o meno
        new InitAsyncTask(this).execute();
    }

    private void initViews() {
        updateDialog = (UpdateDialog) findViewById(R.id.ac_update_dialog);
        // The drawer fragment is declared in the layout, so it is found by id rather than added
        // here.
        mNavigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);

        // Set up the drawer.
        mNavigationDrawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));
        mAddFab = (FloatingActionButton) findViewById(R.id.btAdd);
        mAddFab.setVisibility(View.VISIBLE);
        // Opens the Bluetooth picker, whose result arrives in onActivityResult under
        // REQUEST_CONNECT_DEVICE.
        mAddFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startBluetoothDiscovery();
            }
        });
    }

    private void initToolbar() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);

        ImageView logo = (ImageView) mToolbar.findViewById(R.id.logo);
        logo.setImageDrawable(getResources().getDrawable(R.drawable.logo));
        logo.setVisibility(View.VISIBLE);

        setSupportActionBar(mToolbar);
    }

    private void updateDatabase() {
        // The flag is raised in onPreExecute, which runs inside execute on the UI thread, so a
        // second tap before the task ends sees it and only shows a toast.
        if (!updateInProgress) {
            initApplication();
        } else {
            Toast.makeText(this, R.string.update_in_progress, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.global, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean result = true;

        switch (menuItem.getItemId()) {
            case R.id.action_updatedb:
                updateDatabase();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(menuItem);
                break;
        }

        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the home fragment is rebuilt and replaced each time the screen
        // returns to the foreground, e.g. after the robot screen closes.
        selectFragment(FRAGMENT_HOME);
    }

    @TargetApi(23)
    private void requestIgnoreBatteryOptimization() {
        // Opens the system prompt only when the app is not yet exempt from battery optimisation.
        if (Build.VERSION.SDK_INT >= 23) {
            String packageName = getPackageName();
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + packageName));
                startActivity(intent);
            }
        }

    }

    @TargetApi(23)
    private void checkUserPermission(boolean alertUser) {
        // Permissions are requested one at a time, in this order: storage, phone state, location.
        // Each result re-enters this method, so initialisation runs once all three are granted,
        // or earlier when the system will not ask again for one that was denied.
        if (!checkStoragePermission()) {
            requestWriteExternalPermission(alertUser);
        } else if (!checkPhoneStatePermission()) {
            requestPhoneStatePermission();
        } else if (!checkFineLocationPermission()) {
            requestFineLocationPermission(alertUser);
        } else{
            initApplication();
        }
    }

    private boolean checkStoragePermission() {
        return ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean checkPhoneStatePermission() {
        return ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean checkFineLocationPermission() {

        return ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    @TargetApi(23)
    public void requestFineLocationPermission(boolean alertUser) {
        // Both operands are evaluated, but the outcome is the same as with a short-circuit and:
        // the rationale dialog appears only when the system suggests a rationale and the caller
        // asked for alerts, otherwise the request goes out directly.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                & alertUser) {

            showUserPermissionRequestMessage(getString(R.string.btpermission), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, FINE_LOCATION_PERMISSION_CODE);
                }
            });

        } else {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, FINE_LOCATION_PERMISSION_CODE);
        }
    }

    @TargetApi(23)
    public void requestWriteExternalPermission(boolean alertUser) {
        // With the rationale dialog, the request goes out only when its OK button is pressed; the
        // else branch sends the same request directly.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                && alertUser) {

            showUserPermissionRequestMessage(getString(R.string.storagepermission), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, EXTERNAL_STORAGE_PERMISSION_CODE);
                }
            });

        } else {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, EXTERNAL_STORAGE_PERMISSION_CODE);
        }

    }

    @TargetApi(23)
    public void requestPhoneStatePermission() {
        // Phone state has no rationale step and is always requested directly.
        requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, READ_PHONE_STATE_PERMISSION_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Trace with nothing granted: granting storage gives checkUserPermission(false), which
        // asks for phone state; denying phone state while it can still be asked gives
        // checkUserPermission(true), which finds storage granted and asks for phone state again;
        // once that is granted, location follows.
        switch (requestCode) {
            case EXTERNAL_STORAGE_PERMISSION_CODE:
            case READ_PHONE_STATE_PERMISSION_CODE: {
                // Each request asks for one permission, so index 0 is its only result; a request
                // refused while another is pending has none, and the pending one carries on.
                // A denial sets alertUser, so the next request may show the rationale first. A
                // permission the system will not ask for again ends the chain in initialisation.
                if (grantResults.length == 0)
                    break;
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED && !ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0]))
                    initApplication();
                else
                    checkUserPermission(grantResults[0] != PackageManager.PERMISSION_GRANTED);
            }
            break;

            case FINE_LOCATION_PERMISSION_CODE: {

                // Location is the last step of the chain, so granting it goes straight to
                // initialisation, and so does a denial the system will not ask for again.
                if (grantResults.length == 0)
                    break;
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED || !ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
                    initApplication();
                } else {
                    checkUserPermission(true);
                }
            }
            break;
            default:
                // Codes not issued by this activity go to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    public void showUserPermissionRequestMessage(String message, DialogInterface.OnClickListener okAction) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog has only a positive button, and its listener carries out the permission
        // request.
        builder.setMessage(message).setPositiveButton(R.string.ok, okAction).create().show();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the start in onCreate.
        NetworkReachability.getInstance().stop(this);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first and leaves the activity only when the drawer is already
        // closed.
        if (mNavigationDrawerFragment.isDrawerOpen()) {
            closeDrawer();
        } else {
            super.onBackPressed();
        }
    }

    private void startBluetoothDiscovery() {
        BluetoothPickerActivity.startActivityForResult(this);
    }

    private void showVersion() {
        PackageManager pm = getPackageManager();
        // Fallbacks shown if the package lookup throws.
        String versionName = "unknown";
        int versionCode = 0;
        try {
            PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
            versionName = pi.versionName;
            versionCode = pi.versionCode;
        } catch (PackageManager.NameNotFoundException nnf) {
            nnf.printStackTrace();
        }

        int db_version = PacketManager.getInstance(this).getDatabaseVersion();

        // The database version is an int formatted with %s, which prints its decimal text, e.g. 12
        // shows as Database:12.
        new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(String.format("Version: %s\nBuild:%d\nDatabase:%s", versionName, versionCode, db_version))
                .show();

    }

    private void selectFragment(int position) {
        Fragment fragment = null;

        // Only FRAGMENT_HOME builds a fragment; cases 1 to 3 and any other value fall through to
        // the dialog, and since fragment stays null the content is not replaced.
        switch (position) {

            case FRAGMENT_HOME:
                fragment = HomeFragment.newInstance();
                break;

            case 1:
            case 2:
            case 3:
            default:
                new AlertDialog.Builder(this)
                        .setTitle("Errore")
                        .setMessage("Not working in this version")
                        .setPositiveButton(android.R.string.ok, null).show();
                break;
        }
        if (fragment != null)
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();

    }

    private void closeDrawer() {
        mNavigationDrawerFragment.closeDrawer();
    }

    @Override
    public void onFragmentInteraction(BaseFragment fragment, String action, Bundle args) {

        /** Communication between the fragments should travels across the activity
        * */

        if (fragment instanceof HomeFragment) {

            switch (action) {
                case "pair":
                    startBluetoothDiscovery();
                    break;

                case "connect":
                    RobotActivity.startActivityForResult(this, RobotFragment.BLUETOOTH_CONNECTION_TYPE, args.getString("address"));
                    break;
            }

        }
    }


    @Override
    public void onFragmentUpdateTitle(String title, Integer drawableRes) {

        ImageView logo = (ImageView) mToolbar.findViewById(R.id.logo);
        TextView titleText = (TextView) mToolbar.findViewById(R.id.titleBar);
        TextView addButton = (TextView) mToolbar.findViewById(R.id.btAdd);

        // All three views are hidden first, so only the title, only the logo or neither ends up
        // visible, and the add view always stays hidden.
        logo.setVisibility(View.GONE);
        titleText.setVisibility(View.GONE);
        addButton.setVisibility(View.GONE);

        if (title != null) {
            //imposto il titolo
            titleText.setText(title);
            titleText.setVisibility(View.VISIBLE);
        } else if (logo != null) {
            //imposto il logo
            logo.setImageDrawable(getResources().getDrawable(drawableRes));
            logo.setVisibility(View.VISIBLE);
        }

    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // A device chosen in the picker is connected at once by opening the robot screen over
            // Bluetooth with the picked address; a cancelled pick does nothing.
            case BluetoothState.REQUEST_CONNECT_DEVICE:
                if (resultCode == RESULT_OK)
                    // Se il risultato della connessione va a buon fine conessiamo subito il device
                    RobotActivity.startActivityForResult(this, RobotFragment.BLUETOOTH_CONNECTION_TYPE, data.getStringExtra(BluetoothState.EXTRA_DEVICE_ADDRESS));
                break;
            case RobotActivity.REQUEST_CODE:
                // Result codes 4, 3 and 2 from the robot screen each get their own message; any
                // other code shows nothing.
                if (resultCode == 4) {

                    Toast.makeText(this, "Bluetooth unavailable", Toast.LENGTH_LONG).show();

                } else if (resultCode == 3) {

                    Toast.makeText(this, "Robot not connected", Toast.LENGTH_LONG).show();

                } else if (resultCode == 2) {

                    new AlertDialog.Builder(this)
                            .setTitle(R.string.robot_disconnected)
                            .setPositiveButton(R.string.ok, null)
                            .show();
                }
                break;
        }
    }

    @Override
    public void actionClicked(final Bundle action) {

        // The drawer closes first and the action is posted to the main thread queue, so it runs
        // after the current click handling returns.
        closeDrawer();

        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // A url entry takes precedence over type and opens the web screen with the given
                // title. Otherwise type picks home, manuals or the version dialog, and an unknown
                // type shows an Error toast.
                if (action.containsKey("url")) {
                    WebActivity.startActivity(MainActivity.this, action.getString("url"), action.getString("title"));
                } else {

                    switch (action.getString("type")) {
                        case "home":
                            selectFragment(FRAGMENT_HOME);
                            break;
                        case "manuals":
                            ManualActivity.startActivityForResult(MainActivity.this);
                            break;
                        case "info":
                            showVersion();
                            break;
                        default:
                            Toast.makeText(MainActivity.this, "Error", Toast.LENGTH_SHORT).show();
                            break;
                    }

                }
            }
        });

    }

    private void updateLegacyDatabase() {
        Legacy.update(this);
    }

    private void updatePacketsAndImages() {

        Utils.initializeImageAndPackets(this);
    }

    private void initBluetoothAdapter() {
        //TODO Verificare con google, potrebbe esserci un metodo più pulito per fare il restart del bluetooth
        try {
            // The adapter is turned off, then polled until it reports off, and only then turned on
            // again, so the enable is issued after the disable has taken effect. Any exception
            // from these calls ends in the unavailable dialog.
            BluetoothSPP s = new BluetoothSPP(this);
            s.disable();

            while (s.isBluetoothEnabled()) {
            }

            s.enable();
        } catch (Exception e) {
            bluetoothError();
        }
    }

    private void bluetoothError() {
        // Goes through runOnUiThread so the dialog is built on the UI thread whatever thread calls
        // this.
        runOnUiThread(new Runnable() {
            public void run() {

                new AlertDialog.Builder(MainActivity.this)
                        .setTitle(R.string.error)
                        .setMessage(R.string.bluetooth_unavailable)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        });
    }

    /**
     * An inner class, so its callbacks can read and set the activity's updateInProgress and
     * updateDialog directly.
     */
    private class InitAsyncTask extends AsyncTask<Void, Void, Void> {
        Context mContext;

        public InitAsyncTask(Context context) {
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before the background work, so the flag is already raised when
            // execute returns.
            updateInProgress = true;
            updateDialog.hide();
        }

        @Override
        protected Void doInBackground(final Void... arg0) {
            // Runs on a background thread in this order: legacy database, then packets and images,
            // then the resource managers and update check.
            updateLegacyDatabase();
            updatePacketsAndImages();
            initResources();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            updateInProgress = false;
            // Without network the dialog is hidden again; with network it is left as it is.
            if (!Utils.isNetworkAvailable(mContext))
                updateDialog.hide();

        }
    }

}
