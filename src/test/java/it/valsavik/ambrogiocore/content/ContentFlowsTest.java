/*
 * Drives the app under Robolectric through the drawer, the news list, web pages, the database
 * update and the manuals screen, against the local web service that the class rule keeps running
 * for the whole class. Each test starts from reset singletons, builds real activities, clicks rows
 * through the helpers and then drains the main looper with idle(), so posted work, toasts and
 * dialogs exist before any assertion. Background work is waited on either through a CountDownLatch
 * tied to UpdateController's completion listener or through ConnectedRobot.await polling a
 * condition. Some helpers read private fields, such as a CircleProgress's progress, to check what
 * the screen shows.
 */
package it.valsavik.ambrogiocore.content;

import static it.valsavik.ambrogiocore.drivesetup.ConnectedRobot.await;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import it.valsavik.ambrogiocore.R;
import it.valsavik.ambrogiocore.application.controller.MainActivity;
import it.valsavik.ambrogiocore.application.controller.ManualActivity;
import it.valsavik.ambrogiocore.application.controller.WebActivity;
import it.valsavik.ambrogiocore.application.controller.fragment.HomeFragment;
import it.valsavik.ambrogiocore.application.controller.fragment.ManualListFragment;
import it.valsavik.ambrogiocore.application.controller.update.UpdateController;
import it.valsavik.ambrogiocore.application.controller.update.UpdateDialog;
import it.valsavik.ambrogiocore.application.model.mainmenu.MainMenuResourceManager;
import it.valsavik.ambrogiocore.application.model.manuals.Manual;
import it.valsavik.ambrogiocore.application.model.manuals.ManualsResourceManager;
import it.valsavik.ambrogiocore.application.model.news.NewsResourceManager;
import it.valsavik.ambrogiocore.application.model.robots.RobotsResourceManager;
import it.valsavik.ambrogiocore.application.view.NewsList;
import it.valsavik.ambrogiocore.data.Singletons;
import it.valsavik.ambrogiocore.data.WebServiceRule;
import it.valsavik.ambrogiocore.drivesetup.ConnectedRobot;
import it.valsavik.ambrogiocore.library.helper.NetworkReachability;
import it.valsavik.ambrogiocore.library.robot.commons.FirmwareManager;
import it.valsavik.ambrogiocore.library.robot.commons.ImageManager;
import it.valsavik.ambrogiocore.library.robot.commons.PacketManager;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Drawer, news, web pages, the database update and the manuals, as a user reaches them. */
@RunWith(RobolectricTestRunner.class)
public class ContentFlowsTest {
    /**
     * The shadowed application whose package manager, connectivity and broadcasts the tests change
     * directly.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @ClassRule
    public static final WebServiceRule server = new WebServiceRule();

    @Before
    public void fresh() throws Exception {
        // Each test gets fresh instances of these managers and controllers instead of ones still
        // holding a previous test's update state, listeners or loaded resources.
        Singletons.reset(PacketManager.class, ImageManager.class, FirmwareManager.class, UpdateController.class,
                MainMenuResourceManager.class, RobotsResourceManager.class, NewsResourceManager.class,
                ManualsResourceManager.class, NetworkReachability.class);
    }

    static void idle() {
        // Runs every task queued on the main looper, so the work that clicks and background
        // threads posted has taken effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds a fresh row view for the position, fires the item click with id 0 and then drains the
     * looper. The row is returned so its text can be checked.
     */
    static View click(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, 0);
        idle();
        return row;
    }

    static String text(View row, int id) {
        // Id 0 means the row is itself the TextView, as with a bare header row; any other id is
        // looked up inside the row.
        return ((TextView) (id == 0 ? row : row.findViewById(id))).getText().toString();
    }

    /**
     * Takes the next activity started for a result, checks that it is WebActivity, and builds it
     * from the same intent to check its title bar and the URL its WebView loaded.
     */
    static IntentForResult web(MainActivity main, String url, String title) {
        IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(WebActivity.class.getName(), next.intent.getComponent().getClassName());
        WebActivity page = Robolectric.buildActivity(WebActivity.class, next.intent).setup().get();
        assertEquals(title, text(page.findViewById(R.id.titleBar), 0));
        // The WebView is expected as the first child of the page's container.
        WebView view = (WebView) ((ViewGroup) page.findViewById(R.id.container)).getChildAt(0);
        assertEquals(url, shadowOf(view).getLastLoadedUrl());
        return next;
    }

    void offline() {
        // With no active network info, a check such as Utils.isNetworkAvailable returns false.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    /** Counts down once UpdateController has done the packets and then the images. */
    CountDownLatch updating() {
        CountDownLatch done = new CountDownLatch(1);
        // The listener is set before anything starts an update, so even a fast update cannot
        // finish before the latch is registered.
        UpdateController.getInstance(app).setOnUpdateCompletedListener(done::countDown);
        return done;
    }

    @Test
    public void drawerRowsOpenPagesManualsInfoAndHome() throws Exception {
        CountDownLatch updated = updating();
        // Grants every permission the manifest requests, so no permission request holds up the
        // activity's startup.
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The activity's startup is expected to start an update; the test waits up to 60 seconds
        // for it and then drains what it posted.
        assertTrue(updated.await(60, SECONDS));
        idle();
        ListView drawer = main.findViewById(R.id.navigation_drawer);
        List<String> rows = new ArrayList<>();
        // Rows that are a bare TextView, such as the "General" header, are read directly; the
        // others hold their label in ac_row_text.
        for (int i = 0; i < drawer.getCount(); i++) {
            View row = drawer.getAdapter().getView(i, null, drawer);
            rows.add(text(row, row instanceof TextView ? 0 : R.id.ac_row_text));
        }
        assertEquals(List.of("General", "Home", "Manuals", "Info", "Help", "Support", "Dealers"), rows);

        // Row 5, Support, opens its page for a result with request code 1380.
        click(drawer, 5);
        assertEquals(1380, web(main, "http://127.0.0.1:8765/help/support.html", "Support").requestCode);
        click(drawer, 6);
        web(main, "http://127.0.0.1:8765/help/dealers.html", "Dealers");
        // Row 2, Manuals, starts ManualActivity with that activity's own request code instead of a
        // web page.
        click(drawer, 2);
        IntentForResult manuals = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ManualActivity.class.getName(), manuals.intent.getComponent().getClassName());
        assertEquals(ManualActivity.REQUEST_CODE, manuals.requestCode);
        // Row 3, Info, shows a dialog with the version, build and database numbers.
        click(drawer, 3);
        assertEquals("Version: 2.3.0-r32163\nBuild:157\nDatabase:4",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The fragment is kept so that Home can be shown to build a new HomeFragment instead of
        // reusing this object.
        Object home = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        click(drawer, 1);
        Object again = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(again instanceof HomeFragment && again != home);

        // Offline, a link row shows the message and opens nothing.
        offline();
        // The connectivity broadcast lets the activity see the offline state before the next
        // click.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        click(drawer, 6);
        // Row 6 is the Dealers link: offline, it only toasts the unreachable message.
        assertEquals(app.getString(R.string.network_unreachable), ShadowToast.getTextOfLatestToast());
        // Null means the click started no activity at all.
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }

    @Test
    public void newsRowOpensItsPage() {
        // The controller is kept so the same activity can later be paused and resumed.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        ListView news = ((NewsList) main.findViewById(R.id.ac_news_list)).getList();
        assertEquals("Welcome", text(click(news, 0), R.id.ac_row_title));
        // The first news row opens the news page with its id, 1, in the query string.
        web(main, "http://127.0.0.1:8765/help/news.html?id=1", "News");

        // Back from the page, a new home replaces the old: only the one shown listens for news.
        controller.pause().resume();
        idle();
        // Read by reflection: the listeners list must equal a one-element list holding exactly the
        // fragment now in content_frame.
        assertEquals(List.of(main.getSupportFragmentManager().findFragmentById(R.id.content_frame)),
                ReflectionHelpers.getField(NewsResourceManager.instance(app), "listeners"));
    }

    @Test
    public void toolbarUpdateShowsProgressAndRefusesSecondTap() throws Exception {
        CountDownLatch updated = updating();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_updatedb);
        // The second tap arrives while the first update still runs, so it is refused with the
        // in-progress toast.
        shadowOf(main).clickMenuItem(R.id.action_updatedb);
        assertEquals(app.getString(R.string.update_in_progress), ShadowToast.getTextOfLatestToast());
        assertTrue(updated.await(60, SECONDS));

        // What the workers posted, step by step as the screen shows it.
        View dialog = main.findViewById(R.id.ac_update_dialog);
        ProgressBar bar = main.findViewById(R.id.ac_update_progress);
        List<String> seen = new ArrayList<>();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Runs the posted tasks one at a time and records the dialog's state after each. That
        // state is either hidden or the title plus a progress count; an indeterminate bar adds no
        // count.
        while (!looper.isIdle()) {
            looper.runOneTask();
            String now = dialog.getVisibility() != View.VISIBLE ? "hidden"
                    : text(dialog, R.id.ac_update_title) + (bar.isIndeterminate() ? "" : " " + bar.getProgress() + "/" + bar.getMax());
            // Only a change from the last entry is added. Three tasks in a row leaving "Updating
            // robot packets 2/2" on screen give one entry.
            if (seen.isEmpty() || !seen.get(seen.size() - 1).equals(now)) seen.add(now);
        }
        // Two packets and then one image were processed, and the last state is the dialog hidden.
        assertTrue(seen.contains("Updating robot packets 2/2"));
        assertTrue(seen.contains("Updating robot images 1/1"));
        assertEquals("hidden", seen.get(seen.size() - 1));
        // The update leaves program 0x01 at firmware revision 240 and the drawer still with its
        // seven rows.
        assertEquals(240, FirmwareManager.getInstance(app).getFirmwareRevision((byte) 0x01));
        assertEquals(7, ((ListView) main.findViewById(R.id.navigation_drawer)).getCount());
    }

    static float progress(View row) {
        // Reads the private progress field of the row's CircleProgress: -1 not downloaded, 0
        // downloading, 1 done.
        return ReflectionHelpers.<Float>getField(row.findViewById(R.id.ac_progress_view), "progress");
    }

    /** Each search row's model and the width of its robot image. */
    static List<String> models(ListView models) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < models.getCount(); i++) {
            View row = models.getAdapter().getView(i, null, models);
            // Each entry is the model name followed by the pixel width of its row bitmap, so "L200
            // 4" is model L200 with an image 4 px wide.
            rows.add(text(row, R.id.ac_row_text) + " " + ((BitmapDrawable) ((ImageView) row.findViewById(R.id.ac_row_image)).getDrawable()).getBitmap().getWidth());
        }
        return rows;
    }

    /** The list of L200's manuals, reached from the search list. */
    static ListView l200(ManualActivity manuals, int row) {
        // Clicking a model row replaces the search list with that model's ManualListFragment. The
        // fragment's section divider names the model.
        click((ListView) manuals.findViewById(R.id.ac_list_view), row);
        ManualListFragment list = (ManualListFragment) manuals.getActiveFragment();
        assertEquals("L200", text(list.getView(), R.id.ac_section_divider));
        return list.getView().findViewById(R.id.ac_list_view);
    }

    @Test
    public void manualsAreListedDownloadedOpenedAndDeleted() throws Exception {
        CountDownLatch updated = updating();
        // startUpdate with a null dialog still runs the update; it must finish before the manuals
        // screen is built.
        UpdateController.getInstance(app).startUpdate(null);
        assertTrue(updated.await(60, SECONDS));
        ManualActivity manuals = Robolectric.buildActivity(ManualActivity.class).setup().get();
        ListView models = manuals.findViewById(R.id.ac_list_view);
        // Both models are listed while nothing is downloaded.
        assertEquals(List.of("CommBox 3", "L200 4"), models(models));
        ListView list = l200(manuals, 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("English", text(row, R.id.ac_row_text));
        assertEquals(R.drawable.en, shadowOf(((ImageView) row.findViewById(R.id.ac_row_image)).getDrawable()).getCreatedFromResId());
        // -1: the English manual is not on the device yet.
        assertEquals(-1, progress(row), 0);

        View tap = row.findViewById(R.id.ac_progress_view);
        tap.performClick();
        // A tap sets 0 at once. Once the download has saved one Manual record, the view shows 1
        // and the PDF file exists.
        assertEquals(0, progress(row), 0);
        assertTrue(await(() -> Manual.listAll(Manual.class).size() == 1));
        assertEquals(1, progress(row), 0);
        File pdf = ManualsResourceManager.instance(app).getManualPath(app, Manual.listAll(Manual.class).get(0));
        assertTrue(pdf.isFile());

        tap.performClick();
        idle();
        // With the file present, a tap tries to open it; with no app able to view PDFs, a dialog
        // says it cannot be opened.
        assertEquals(app.getString(R.string.cant_open_pdf),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ComponentName viewer = new ComponentName("org.example.pdf", "org.example.pdf.Viewer");
        // Registers an activity that accepts ACTION_VIEW for application/pdf, so the next tap
        // finds a viewer.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter pdfs = new IntentFilter(Intent.ACTION_VIEW);
        pdfs.addDataType("application/pdf");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, pdfs);
        tap.performClick();
        idle();
        Intent open = shadowOf(manuals).getNextStartedActivity();
        // The file is handed over as a content URI from the app's file provider with read
        // permission granted. Reading it through the resolver returns the PDF header bytes.
        assertEquals("it.valsavik.nemh2o.fileprovider", open.getData().getAuthority());
        assertTrue((open.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = app.getContentResolver().openInputStream(open.getData())) {
            assertEquals("%PDF-", new String(in.readNBytes(5)));
        }

        manuals.onBackPressed();
        idle();
        // Back on the search list, the widget's second choice leaves only L200 listed.
        manuals.findViewById(R.id.ac_second_choice).performClick();
        assertEquals(List.of("L200 4"), models(models));

        // In the narrowed list, L200 is row 0.
        list = l200(manuals, 0);
        list.setItemChecked(0, true);
        // Checking a row starts the list's multi-choice action mode, read from ListView's private
        // field. Its delete action removes the record and the file, and the row returns to -1.
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        mode.getMenu().performIdentifierAction(R.id.ac_menu_delete, 0);
        assertEquals(0, Manual.listAll(Manual.class).size());
        assertFalse(pdf.exists());
        assertEquals(-1, progress(list.getAdapter().getView(0, null, list)), 0);
    }

    @Test
    public void failedDownloadShowsErrorAndCanBeRetried() throws Exception {
        ManualsResourceManager.instance(app).start(); // the stand-in's catalogue lists an Italian manual it lacks
        ManualActivity manuals = Robolectric.buildActivity(ManualActivity.class).setup().get();
        ListView list = l200(manuals, 1);
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Italian", text(row, R.id.ac_row_text));
        // Two rounds show that a failure leaves the row retryable. Each tap shows 0, then a
        // "Download error" dialog, then -1 again.
        for (int attempt = 0; attempt < 2; attempt++) {
            // The current dialog is kept so the wait ends only when a newer one appears.
            AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
            row.findViewById(R.id.ac_progress_view).performClick();
            assertEquals(0, progress(row), 0);
            assertTrue(await(() -> ShadowAlertDialog.getLatestAlertDialog() != before));
            assertEquals("Download error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
            assertEquals(-1, progress(row), 0);
        }
        // A failed download saves no Manual record.
        assertEquals(0, Manual.listAll(Manual.class).size());

        // The user leaves the list before the download fails.
        row.findViewById(R.id.ac_progress_view).performClick();
        manuals.onBackPressed();
        // Running the pending transaction removes the list at once. The row still returns to -1
        // when the failure arrives after that.
        manuals.getSupportFragmentManager().executePendingTransactions();
        assertTrue(await(() -> progress(row) == -1));
    }

    @Test
    public void robotReadActionOpensOnItsModel() throws Exception {
        // ConnectedRobot opens ManualActivity for the robot's read action, which lands directly on
        // the model's manual list instead of the search list.
        ActivityController<ManualActivity> controller = new ConnectedRobot().open("read", ManualActivity.class);
        ManualActivity manuals = controller.get(); // an L200
        assertTrue(manuals.getActiveFragment() instanceof ManualListFragment);
        assertEquals("L200", text(manuals.getActiveFragment().getView(), R.id.ac_section_divider));

        // Turned, the screen keeps its one list; left for a viewer and then closed, it hands its
        // robot to no later launch from the drawer.
        manuals = controller.recreate().get();
        idle();
        assertEquals(1, manuals.getSupportFragmentManager().getBackStackEntryCount());
        // The first activity is closed for good. A fresh launch then has no back stack entry, so
        // it starts on the search list rather than the robot's model.
        controller.pause().stop().saveInstanceState(new Bundle()).destroy();
        manuals = Robolectric.buildActivity(ManualActivity.class).setup().get();
        idle();
        assertEquals(0, manuals.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void drawerRowsTakeLabelsAndLocalisedUrlsAndUnknownTypesGo() throws Exception {
        // The menu file is written before the activity starts and defines the drawer rows. Its
        // JSON uses unquoted keys and single-quoted strings.
        File local = new File(app.getFilesDir(), "resources/menu.json");
        local.getParentFile().mkdirs();
        Files.writeString(local.toPath(), "{sections:[{type:store,rows:[{type:products,label:Shop},{type:faq,title:Q,label:Ask},"
                + "{type:link,url:'http://a/',urls:{it:'http://a/it',en:'http://a/en'}},{type:link,urls:{en:'http://b/en'}},{type:robots}]}]}");
        Locale saved = Locale.getDefault();
        // Italian is the default only while the activity is built, and the finally restores the
        // old locale even if setup throws.
        Locale.setDefault(Locale.ITALIAN);
        MainActivity main;
        try {
            main = Robolectric.buildActivity(MainActivity.class).setup().get();
        } finally {
            Locale.setDefault(saved);
        }
        ListView drawer = main.findViewById(R.id.navigation_drawer);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < drawer.getCount(); i++) {
            Bundle row = (Bundle) drawer.getItemAtPosition(i);
            rows.add(row.getString("title") + " " + row.getString("url"));
        }
        // Products and faq rows take their label as title, and the first link prefers the it URL
        // over its plain url. The second link falls back to en, and the robots row is not listed.
        assertEquals(List.of("Store null", "Shop null", "Ask null", "null http://a/it", "null http://b/en"), rows);
        // A row with neither url nor a type the activity knows.
        click(drawer, 2);
        // Row 2 is the faq row, whose click ends in the "Error" toast.
        assertEquals("Error", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void updateRunsOnceAtATimeAndNotOffline() throws Exception {
        CountDownLatch updated = updating();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        UpdateDialog dialog = main.findViewById(R.id.ac_update_dialog);
        // The first start returns true; a second while it runs returns false.
        assertTrue(UpdateController.getInstance(app).startUpdate(dialog));
        assertFalse(UpdateController.getInstance(app).startUpdate(dialog));
        assertTrue(updated.await(60, SECONDS));
        idle();
        assertEquals(View.GONE, dialog.getVisibility());

        offline();
        // Offline, startUpdate refuses at once and the dialog stays GONE.
        assertFalse(UpdateController.getInstance(app).startUpdate(dialog));
        idle();
        assertEquals(View.GONE, dialog.getVisibility());
    }

    @Test
    public void storedManualWithoutItsFileIsDownloadedAgain() throws Exception {
        // A Manual record saved with no file on disk behind it.
        new Manual("L200", 1, "en").save();
        ListView list = l200(Robolectric.buildActivity(ManualActivity.class).setup().get(), 1);
        View row = list.getAdapter().getView(0, null, list);
        // The row shows 1 from the record alone. A tap still downloads again, going to 0 and back
        // to 1, and the file then exists.
        assertEquals(1, progress(row), 0);
        row.findViewById(R.id.ac_progress_view).performClick();
        assertEquals(0, progress(row), 0);
        assertTrue(await(() -> progress(row) == 1));
        assertTrue(ManualsResourceManager.instance(app).getManualPath(app, new Manual("L200", 1, "en")).isFile());
    }
}
