/*
 * Shows a web page in an in-app WebViewFragment with its title in the toolbar, or hands the URL to
 * an outside browser. The in-app path first checks network reachability; if the network is down,
 * it shows a message and opens nothing. The url and title travel as intent extras and are read
 * back in onCreate.
 */
package it.valsavik.ambrogiocore.application.controller;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import it.valsavik.ambrogiocore.R;
import it.valsavik.ambrogiocore.application.controller.fragment.WebViewFragment;
import it.valsavik.ambrogiocore.library.helper.NetworkReachability;

public class WebActivity extends AppCompatActivity {

    private static final int WEB_CODE = 1380;

    private Toolbar mToolbar;

    /**
     * In-app path. The reachability check runs before any intent is built.
     */
    public static void startActivity(Activity from, String url, String title) {
        if (!NetworkReachability.getInstance().isReachable()) {
            NetworkReachability.getInstance().showUnreachableMessage(from);
            return;
        }
        // addWebView reads "url" and setupToolbar reads "title", so the keys must match those
        // reads.
        Intent intent = new Intent(from, WebActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        from.startActivityForResult(intent, WEB_CODE);
    }

    /**
     * With externBrowser true, the reachability check is skipped and the URL goes to whichever app
     * handles ACTION_VIEW.
     */
    public static void startActivity(Activity from, String url, String title, boolean externBrowser) {
        if (!externBrowser)
            startActivity(from, url, title);
        else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            from.startActivity(intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_default);

        // After recreation the fragment manager restores the web view fragment itself.
        if (savedInstanceState == null)
            addWebView();

        setupToolbar();
    }

    private void addWebView() {
        String url = getIntent().getStringExtra("url");
        getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
                .add(R.id.container, WebViewFragment.newInstance(url))
                .commit();
    }

    private void setupToolbar() {
        // The title is read from the intent on each creation, so it is the same after recreation.
        String title = getIntent().getStringExtra("title");

        mToolbar = (Toolbar) findViewById(R.id.toolbar);

        TextView titleText = (TextView)mToolbar.findViewById(R.id.titleBar);
        titleText.setText(title);
        titleText.setVisibility(View.VISIBLE);

        setSupportActionBar(mToolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // The up arrow runs the default back handling, which closes the activity.
            super.onBackPressed();
            ret = true;
        } else {
            ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }
}
