/*
 * Runs the app's content update as one chain: robot packets first, then robot images. Each step
 * goes through its manager's check and download callbacks, and an optional progress dialog follows
 * along. The single shared instance holds the working flag, so calling startUpdate while a chain
 * is running does not start a second one. The flag is raised when the packet step begins and
 * lowered only when the image manager reports completion; at that point the dialog hides and the
 * completion listener fires.
 */
package it.valsavik.ambrogiocore.application.controller.update;

import android.content.Context;

import it.valsavik.ambrogiocore.R;
import it.valsavik.ambrogiocore.library.robot.commons.ImageManager;
import it.valsavik.ambrogiocore.library.robot.commons.PacketManager;
import it.valsavik.ambrogiocore.library.utility.Utils;

public class UpdateController {

    private static UpdateController instance = null;
    private UpdateDialog updateDialog;
    private Context context;

    private boolean working;

    private OnUpdateCompletedListener completionListener;

    /**
     * Only the first caller's context is kept; contexts passed on later calls are ignored.
     */
    public static UpdateController getInstance(Context context) {
        if (instance == null) {
            instance = new UpdateController();
            instance.context = context;
            instance.working = false;
        }
        return instance;
    }

    public boolean isWorking() {
        return working;
    }

    /**
     * Returns true only when a new chain begins. If the network is up but an update is already
     * running, the dialog is still reset and shown, and false is returned. With no network the
     * dialog is hidden again.
     */
    public boolean startUpdate(UpdateDialog updateDialog) {
        boolean result = false;
        this.updateDialog = updateDialog;
        if (this.updateDialog != null) this.updateDialog.resetAndShow();
        if (Utils.isNetworkAvailable(context)) {
            if (!working) {
                result = true;
                updatePackets();
            }
        } else if (this.updateDialog != null) this.updateDialog.hide();
        return result;
    }

    private void updatePackets() {
        working = true;
        if (updateDialog != null) {
            updateDialog.setIndeterminate(true);
            updateDialog.setTitle(R.string.updating_robot_packets);
        }
        // The listener is set on the shared manager before the check begins, so its callbacks are
        // in place when the check reports.
        PacketManager.getInstance(context).setListener(new PacketManager.PacketManagerListener() {
            @Override
            public void onCheckCompleted(int updates) {
                // With zero updates, the dialog stays indeterminate and no maximum is set.
                if (updates != 0) {
                    if (updateDialog != null) updateDialog.resetAndShow();
                    if (updateDialog != null) updateDialog.setMax(updates);
                }
            }

            @Override
            public void onDownloadCompleted(int packet) {
                if (updateDialog != null) {
                    updateDialog.setIndeterminate(false);
                    // Indexes start at zero, so finishing index 0 of 3 updates shows a progress of
                    // 1 out of 3.
                    updateDialog.setProgress(packet + 1);
                }
            }

            @Override
            public void onUpdateCompleted() {
                // The image step starts only once the packet step reports completion, which chains
                // the two steps together.
                updateImages();
            }
        });
        PacketManager.getInstance(context).checkAvailableUpdates();
    }

    private void updateImages() {
        if (updateDialog != null) {
            updateDialog.setIndeterminate(true);
            updateDialog.setTitle(R.string.updating_robot_images);
        }
        ImageManager.getInstance(context).setListener(new ImageManager.ImageManagerListener() {
            @Override
            public void onCheckCompleted(int updates) {
                if (updates != 0) {
                    if (updateDialog != null) updateDialog.resetAndShow();
                    if (updateDialog != null) updateDialog.setMax(updates);
                }
            }

            @Override
            public void onDownloadCompleted(int image) {
                if (updateDialog != null) {
                    updateDialog.setIndeterminate(false);
                    updateDialog.setProgress(image + 1);
                }
            }

            @Override
            public void onUpdateCompleted() {
                if (updateDialog != null) updateDialog.hide();
                // This is the only place working is lowered, so it stays true until the image step
                // reports completion.
                working = false;
                if (completionListener != null) completionListener.onCompleted();
            }
        });
        ImageManager.getInstance(context).checkAvailableUpdates();
    }

    public interface OnUpdateCompletedListener {
        void onCompleted();
    }

    /**
     * Returns this so the call can be chained onto getInstance.
     */
    public UpdateController setOnUpdateCompletedListener(OnUpdateCompletedListener listener) {
        completionListener = listener;
        return this;
    }
}
