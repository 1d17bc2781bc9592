/*
 * Lets the user find a robot model, browse its manuals and open one as a PDF in an outside viewer.
 * A search fragment is added at start under the tag "first". Picking a model pushes a list
 * fragment through transaction(), and back() reverses that push. Both fragments report user
 * choices through onFragmentInteraction, which routes them to the next screen or to
 * manualSelected. A robot handed in through the static slot can skip the search and open its
 * model's list at once.
 */
package it.valsavik.ambrogiocore.application.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import it.valsavik.ambrogiocore.R;
import it.valsavik.ambrogiocore.application.controller.fragment.ManualListFragment;
import it.valsavik.ambrogiocore.application.controller.fragment.ManualSearchFragment;
import it.valsavik.ambrogiocore.application.model.manuals.Manual;
import it.valsavik.ambrogiocore.application.model.manuals.ManualsResourceManager;
import it.valsavik.ambrogiocore.application.model.robots.Robot;
import it.valsavik.ambrogiocore.library.base.controller.fragment.BaseFragment;

import java.io.File;
import java.util.List;

public class ManualActivity extends AppCompatActivity implements BaseFragment.OnFragmentInteractionListener {

    /**
     * Request code for the PDF viewer launch in manualSelected, kept apart from REQUEST_CODE,
     * which callers use for this activity.
     */
    private static final int PDF_REQUEST_CODE = 111;
    public static final int REQUEST_CODE = 94;
    private static final String ROBOT_EXTRA = "robot";
    private Toolbar mToolbar;
    private ProgressDialog loading;
    private Robot robot;
    /**
     * Static handoff slot that holds a robot from startActivityForResult or onSaveInstanceState
     * until the next onCreate takes it.
     */
    private static Robot robot_argument;
    private ManualsResourceManager manualsResourceManager;

    /**
     * Plain launch: no ROBOT_EXTRA is set, so onCreate ignores robot_argument and the search
     * screen stays on top.
     */
    public static void startActivityForResult(Activity from) {
        Intent intent = new Intent(from, ManualActivity.class);
        from.startActivityForResult(intent, REQUEST_CODE);
    }

    /**
     * The robot is passed in a static field, not in the Intent. The boolean extra only marks that
     * one was passed. onCreate reads and clears the field only when the intent is so marked.
     */
    public static void startActivityForResult(Activity from, Robot robot) {
        Intent intent = new Intent(from, ManualActivity.class);
        intent.putExtra(ROBOT_EXTRA, true);
        robot_argument = robot;
        from.startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_default);

        // Only a fresh start adds the root fragment. After recreation the fragment manager
        // restores it under the same "first" tag.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, ManualSearchFragment.newInstance(), "first").commit();
            // Runs the add now, so findFragmentByTag("first") already finds the search fragment
            // when transaction() below hides it through getActiveFragment.
            getSupportFragmentManager().executePendingTransactions();
        }

        initResources();
        initViews();

        // robot_argument is filled by startActivityForResult or by onSaveInstanceState. Only a
        // launch whose intent marks a robot takes and clears it, so a plain launch never picks up
        // one left behind. The list opens straight away only on a fresh start, as a recreated
        // activity gets it back from the fragment manager, and only when the programid maps to a
        // known model.
        if (robot_argument != null && getIntent().getBooleanExtra(ROBOT_EXTRA, false)) {
            robot = robot_argument;
            robot_argument = null;
            // The programid is narrowed to a byte before the lookup, so values above 127 wrap: 200
            // becomes -56.
            String model = manualsResourceManager.getModelByProgramId((byte)robot.programid);
            if (model != null && savedInstanceState == null)
                transaction(ManualListFragment.newInstance(model));
        }

        // Not cancelable, so the user cannot close it by hand while a viewer launch is pending.
        // loadingForMilliseconds shows it and hides it again.
        loading = new ProgressDialog(this, ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT);
        loading.setIndeterminate(true);
        loading.setCancelable(false);
    }

    private void initResources() {
        manualsResourceManager = ManualsResourceManager.instance(this);
    }

    private void initViews() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);

        TextView title = (TextView)mToolbar.findViewById(R.id.titleBar);
        title.setText(getTitle());
        title.setVisibility(View.VISIBLE);

        setSupportActionBar(mToolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps the dialog's window from outliving the activity.
        loading.dismiss();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(ROBOT_EXTRA, "");
        // Parks the robot so the recreated instance's onCreate can take it back. Its intent still
        // carries ROBOT_EXTRA, so the check there passes again.
        robot_argument = robot;
    }

    @Override
    public void onBackPressed() {
        // With entries on the back stack, one animated level is popped. With none, the search
        // fragment is the root and the default handling leaves the activity.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            back();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Pushes a fragment over the current one. The tag comes from the back-stack count, so the
     * first push is "fragment_0" and the next is "fragment_1". The same string names both the
     * fragment and its back-stack entry, and the getters below depend on that. Hiding instead of
     * replacing keeps the covered fragment's state.
     */
    private void transaction(BaseFragment fragment) {

        int id = getSupportFragmentManager().getBackStackEntryCount();
        String tag = "fragment_" + id;

        // getActiveFragment is evaluated while the transaction is built, before the new entry
        // exists, so it returns the fragment being covered.
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
                .hide(getActiveFragment())
                .add(R.id.container, fragment, tag)
                .addToBackStack(tag)
                .commit();
    }

    /**
     * Undoes one push. With a count of 2, previous is "fragment_0" and active is "fragment_1";
     * both are read before popBackStack lowers the count.
     */
    private void back() {
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right)
                .show(getPreviousFragment())
                .remove(getActiveFragment())
                .commit();
        // Pops the entry that transaction() added, so the next lookup's count points at the
        // fragment just shown.
        getSupportFragmentManager().popBackStack();
    }

    /**
     * With n entries, the top fragment is the one tagged with entry n-1's name; with none it is
     * the search fragment.
     */
    public BaseFragment getActiveFragment() {
        String tag = "first";
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            tag = getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1).getName();
        }
        return ((BaseFragment) getSupportFragmentManager().findFragmentByTag(tag));
    }

    /**
     * Needs at least two entries to name a pushed fragment. With one or zero entries, the fragment
     * beneath is the root "first".
     */
    public BaseFragment getPreviousFragment() {
        String tag = "first";
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            // Check previous
            tag = getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 2).getName();
        }
        return ((BaseFragment) getSupportFragmentManager().findFragmentByTag(tag));
    }

    @Override
    public void onFragmentInteraction(BaseFragment fragment, String action, Bundle args) {
        // Routes by fragment type and action string. Unknown actions fall through the switches and
        // are ignored.
        if (fragment instanceof ManualSearchFragment) {
            switch (action) {
                case "robot_selected": {
                    String model = args.getString("model");
                    transaction(ManualListFragment.newInstance(model));
                    break;
                }
            }
        } else if (fragment instanceof ManualListFragment) {
            switch (action) {
                case "manual_selected": {
                    long manualId = args.getLong("manualid");
                    manualSelected(manualId);
                    break;
                }
            }
        }
    }

    /**
     * Titles are not changed from fragments here; the toolbar keeps the activity title set in
     * initViews.
     */
    @Override
    public void onFragmentUpdateTitle(String title, Integer logoId) {
    }

    /**
     * Resolves the manual's file on disk. A missing file deletes the stored record and shows an
     * error. Otherwise a file Uri is used only to ask whether any app handles application/pdf. The
     * real launch goes through a FileProvider content Uri.
     */
    private void manualSelected(long manualId) {
        Manual manual = Manual.findById(Manual.class, manualId);

        final File file = manualsResourceManager.getManualPath(this, manual);
        PackageManager packageManager = getPackageManager();
        Intent testIntent = new Intent(Intent.ACTION_VIEW);
        if (!file.isFile()) {
            manual.delete();
            new AlertDialog.Builder(this)
                    .setTitle(R.string.pdf_error)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            return;
        }
        // testIntent is never started; it only feeds queryIntentActivities below.
        testIntent.setDataAndType(Uri.fromFile(file), "application/pdf");

        List<ResolveInfo> list = packageManager.queryIntentActivities(testIntent, 0);
        if (list.size() > 0) {

            // Covers the gap before the outside viewer appears with a three-second progress
            // dialog.
            loadingForMilliseconds(3000);

            // Posting queues the launch on the main looper after the current work, so the dialog
            // is shown first.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    // Open File
                    Uri uri = FileProvider.getUriForFile(getApplicationContext(), "it.valsavik.nemh2o.fileprovider", file);
                    Intent openIntent = new Intent(Intent.ACTION_VIEW);
                    openIntent.setType("application/pdf");
                    openIntent.setData(uri);
                    // Without this grant the viewer could not read the content Uri.
                    openIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivityForResult(openIntent, PDF_REQUEST_CODE);
                }
            });
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.pdf_error)
                    .setMessage(R.string.cant_open_pdf)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }

    /**
     * Shows the dialog now and hides it after millis on the main thread. hide keeps the dialog, so
     * later selections can show it again.
     */
    private void loadingForMilliseconds(long millis) {
        loading.show();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loading.hide();
            }
        }, millis);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        int id = item.getItemId();

        // The up arrow goes through onBackPressed, so it pops one fragment level before leaving
        // the activity.
        if (id == android.R.id.home) {
            onBackPressed();
            ret = true;
        } else {
            ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }
}
