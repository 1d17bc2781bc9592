/*
 * A title and a progress bar that stay GONE until resetAndShow. Each public method wraps its
 * change in a Runnable for onUiThread, which runs it at once on the main thread or posts it to
 * this view's queue from any other thread.
 */
package it.valsavik.ambrogiocore.application.controller.update;

import android.content.Context;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import it.valsavik.ambrogiocore.R;

/**
 * The update progress shown over the home screen: a title and a progress bar. UpdateController
 * drives it from worker threads, so every change runs on the UI thread, in call order.
 */
public class UpdateDialog extends LinearLayout {

    private TextView title;
    private ProgressBar progressBar;

    public UpdateDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        // Inflating with this as root attaches the layout's children straight into this
        // LinearLayout.
        inflate(context, R.layout.view_update_dialog, this);
        title = (TextView) findViewById(R.id.ac_update_title);
        progressBar = (ProgressBar) findViewById(R.id.ac_update_progress);
        // Hidden until an update shows it.
        setVisibility(GONE);
    }

    private void onUiThread(Runnable r) {
        // Comparing loopers tells whether the caller is on the main thread; a worker's change is
        // posted instead of touching the widgets directly.
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else post(r);
    }

    public void hide() {
        onUiThread(new Runnable() {
            @Override
            public void run() {
                setVisibility(GONE);
            }
        });
    }

    /**
     * Shows the dialog indeterminate, with an empty bar.
     */
    public void resetAndShow() {
        onUiThread(new Runnable() {
            @Override
            public void run() {
                // The bar is reset before the view becomes visible, so the progress left by a
                // previous update never shows.
                progressBar.setIndeterminate(true);
                progressBar.setProgress(0);
                setVisibility(VISIBLE);
            }
        });
    }

    public void setIndeterminate(final boolean indeterminate) {
        onUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setIndeterminate(indeterminate);
            }
        });
    }

    public void setTitle(final int resId) {
        onUiThread(new Runnable() {
            @Override
            public void run() {
                title.setText(resId);
            }
        });
    }

    /**
     * ProgressBar clamps progress to 0..max, so set the max before the progress: with max 100,
     * setProgress(150) shows 100.
     */
    public void setMax(final int max) {
        onUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setMax(max);
            }
        });
    }

    /**
     * Takes effect only while the bar is determinate; resetAndShow leaves it indeterminate until
     * setIndeterminate(false).
     */
    public void setProgress(final int progress) {
        onUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setProgress(progress);
            }
        });
    }
}
