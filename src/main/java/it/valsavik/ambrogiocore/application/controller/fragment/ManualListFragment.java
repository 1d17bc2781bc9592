/*
 * Lists the manuals of one model, each row showing a language flag, a label and a circular
 * progress control. Tapping the control either reports a downloaded manual to the host listener or
 * starts a ManualDownloadHandler, which runs a ManualDownloadTask and forwards its progress to the
 * CircleProgress currently registered with it. Running downloads live in a static map keyed by
 * model, language and revision, so they outlive one fragment instance and getView can reconnect
 * any row to its download. Selected rows can be deleted from a contextual action mode. onCreate
 * must run before onViewCreated, because the adapter reads the manuals list loaded there.
 */
package it.valsavik.ambrogiocore.application.controller.fragment;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.collect.ImmutableMap;

import it.valsavik.ambrogiocore.R;
import it.valsavik.ambrogiocore.application.model.manuals.Manual;
import it.valsavik.ambrogiocore.application.model.manuals.ManualsResourceManager;
import it.valsavik.ambrogiocore.application.view.common.SectionDivider;
import it.valsavik.ambrogiocore.library.base.controller.BaseFragmentActivity;
import it.valsavik.ambrogiocore.library.base.controller.fragment.BaseFragment;
import it.valsavik.ambrogiocore.library.widget.CircleProgress;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ManualListFragment extends BaseFragment implements AbsListView.OnScrollListener {

  /**
   * Action name passed to onFragmentInteraction when a stored manual is tapped; the args bundle
   * carries its database id under "manualid".
   */
  public static final String ACTION_MANUAL_SELECTED = "manual_selected";

  private static final String ARG_MODEL_STRING = "model";
  private static final String ARG_MANUALS_LIST = "manuals";
  private static final String TAG = "MANUAL_LIST";

  /**
   * Shared by every instance and keyed by makeManualIndex; addDownload puts entries in, and a
   * handler removes its own entry when its task completes or fails.
   */
  private static Map<String, ManualDownloadHandler> downloads = new HashMap<String, ManualDownloadHandler>();
  /**
   * Application context kept so the completion toast can still be shown after the fragment has
   * lost its activity; each onCreate overwrites it.
   */
  private static Context context;

  private String model;
  private List<Manual> manuals;
  private SectionDivider title;
  private ListView listView;
  private ManualsResourceManager manualsResourceManager;
  private ManualModelAdapter adapter;
  /**
   * Action mode started by the pre-Honeycomb path; it is null while no mode is active, and
   * ModeCallback resets it when its mode ends.
   */
  private ActionMode mMode;

  public ManualListFragment() {
  }

  /**
   * Stores the model under ARG_MODEL_STRING, which onCreate reads back.
   */
  public static ManualListFragment newInstance(String model) {
    final ManualListFragment fragment = new ManualListFragment();
    final Bundle args = new Bundle();
    args.putString(ARG_MODEL_STRING, model);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getArguments() != null) {
      model = getArguments().getString(ARG_MODEL_STRING);
    }
    manualsResourceManager = ManualsResourceManager.instance(getActivity());
    try {
      // A NullPointerException from the lookup is ignored and manuals is left unassigned.
      manuals = manualsResourceManager.getListByModel(model);
    } catch (NullPointerException e) {
    }
    context = getActivity().getApplicationContext();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_manual_list, container, false);
  }

  /**
   * Uses the framework's modal multi-choice mode: a long press opens the action mode, and each
   * check change toggles the adapter's own selection so row highlighting follows it.
   */
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  private void setListActionMode() {
    listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
    listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
      @Override
      public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
        adapter.toggleSelection(position);
      }

      @Override
      public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.menu_row_manual, menu);
        return true;
      }

      @Override
      public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false tells the framework the menu was not changed here.
        return false;
      }

      @Override
      public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

        boolean handled = false;
        switch (item.getItemId()) {
          case R.id.ac_menu_delete:
            // Walks the selected positions from the last key to the first, and adapter.remove
            // deletes the stored file and record of each manual still marked true.
            SparseBooleanArray selected = adapter.getSelectedIds();
            for (int i = (selected.size() - 1); i >= 0; i--) {
              if (selected.valueAt(i)) {
                final Manual selectedItem = adapter.getItem(selected.keyAt(i));
                adapter.remove(selectedItem);
              }
            }
            // Finishing the mode calls onDestroyActionMode, which clears the adapter's selection.
            mode.finish();
            handled = true;
          default:
            break;
        }
        return handled;
      }

      @Override
      public void onDestroyActionMode(ActionMode mode) {
        adapter.removeSelection();
      }
    });
  }

  /**
   * Fallback for API levels below HONEYCOMB: plain multiple choice, where every click toggles the
   * adapter's selection, starts the action mode through the host activity while at least one
   * position is checked, and finishes it once none is.
   */
  private void setListActionModePreHoneycomb() {
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {

        // The list's checked positions may hold entries whose value is false, so the scan below
        // looks for a true value rather than relying on the size.
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        ManualListFragment.this.adapter.toggleSelection(position);
        boolean hasCheckedElement = false;
        for (int i = 0; i < checked.size() && !hasCheckedElement; i++) {
          hasCheckedElement = checked.valueAt(i);
        }

        if (hasCheckedElement) {
          // The null check keeps a second click from starting another mode over the active one.
          if (mMode == null) {
            mMode = ((BaseFragmentActivity) getActivity()).startActionMode(new ModeCallback());
          }
        } else {
          if (mMode != null) {
            mMode.finish();
          }
        }
      }
    });
    listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    listView = (ListView) view.findViewById(R.id.ac_list_view);
    title = (SectionDivider) view.findViewById(R.id.ac_section_divider);
    title.setText(model);
    adapter = new ManualModelAdapter();
    listView.setAdapter(adapter);

    // Chooses the selection mechanism once per view creation, based on the running API level.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
      setListActionModePreHoneycomb();
    } else {
      setListActionMode();
    }
  }

  @Override
  public void onScrollStateChanged(AbsListView view, int scrollState) {

  }

  @Override
  public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

  }

  /**
   * Adapter over the manuals list; its selection is kept by position in mSelectedItemsIds,
   * separately from the ListView's own checked state.
   */
  private class ManualModelAdapter extends BaseAdapter {
    /**
     * getView looks up each row's lang in this map, so every lang value among the manuals needs a
     * key here.
     */
    public final ImmutableMap<String, Integer> flags = ImmutableMap.<String, Integer>builder()
        .put("cs", R.drawable.cs)
        .put("da", R.drawable.da)
        .put("de", R.drawable.de)
        .put("en", R.drawable.en)
        .put("es", R.drawable.es)
        .put("et", R.drawable.et)
        .put("fi", R.drawable.fi)
        .put("fr", R.drawable.fr)
        .put("it", R.drawable.it)
        .put("nl", R.drawable.nl)
        .put("no", R.drawable.no)
        .put("pl", R.drawable.pl)
        .put("ru", R.drawable.ru)
        .put("sl", R.drawable.sl)
        .put("sv", R.drawable.sv)
        .build();

    /**
     * Labels for the same keys as flags; the two maps have to keep matching key sets.
     */
    public final ImmutableMap<String, Integer> strings = ImmutableMap.<String, Integer>builder()
        .put("cs", R.string.cs)
        .put("da", R.string.da)
        .put("de", R.string.de)
        .put("en", R.string.en)
        .put("es", R.string.es)
        .put("et", R.string.et)
        .put("fi", R.string.fi)
        .put("fr", R.string.fr)
        .put("it", R.string.it)
        .put("nl", R.string.nl)
        .put("no", R.string.no)
        .put("pl", R.string.pl)
        .put("ru", R.string.ru)
        .put("sl", R.string.sl)
        .put("sv", R.string.sv)
        .build();

    private SparseBooleanArray mSelectedItemsIds = new SparseBooleanArray();

    @Override
    public int getCount() {
      return manuals.size();
    }

    @Override
    public Manual getItem(int position) {
      return manuals.get(position);
    }

    @Override
    public long getItemId(int position) {
      // Every row reports id 0, so selection and deletion work by position only.
      return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      ViewHolder holder;
      ManualListFragment.ProgressHandler progressHandler;
      final Manual manual = getItem(position);

      if (convertView == null) {
        convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_image_text_and_progress, parent, false);
        holder = new ViewHolder();
        holder.image = (ImageView) convertView.findViewById(R.id.ac_row_image);
        holder.text = (TextView) convertView.findViewById(R.id.ac_row_text);
        holder.progress = (CircleProgress) convertView.findViewById(R.id.ac_progress_view);
        convertView.setTag(holder);
      } else {
        holder = (ViewHolder) convertView.getTag();
      }
      holder.image.setImageResource(flags.get(manuals.get(position).lang));
      holder.text.setText(strings.get(manuals.get(position).lang));

      // Attach-state listeners exist only from HONEYCOMB_MR1, so older devices get the click
      // handler alone.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
        progressHandler = new ProgressHandler();
        holder.progress.setTag(manual);
        holder.progress.setOnClickListener(progressHandler);
      } else {
        progressHandler = new ProgressHandlerPostHoneycomb();
        holder.progress.setTag(manual);
        holder.progress.setOnClickListener(progressHandler);
        // The attach listener moves the download's progress target to whichever view currently
        // shows this manual and releases it on detach. A recycled view drops its earlier one.
        holder.progress.removeOnAttachStateChangeListener(holder.attach);
        holder.attach = (View.OnAttachStateChangeListener) progressHandler;
        holder.progress.addOnAttachStateChangeListener(holder.attach);
      }

      // A running download gets this row's view, which at once shows its stored progress.
      // Otherwise 1.0 marks a manual with a stored record and -1.0 one without.
      final ManualDownloadHandler d = downloads.get(makeManualIndex(manual));
      if (d != null) {
        d.setListener(holder.progress);
      } else {
        if (manualsResourceManager.getManualByManual(manual) != null) {
          holder.progress.setProgress(1.0f);
        } else {
          holder.progress.setProgress(-1.0f);
        }
      }

      // Selected positions get the light background and all others the normal one, so recycled
      // views never keep a stale highlight.
      if (mSelectedItemsIds.get(position)) {
        convertView.setBackgroundResource(R.color.ac_main_light_color);
      } else {
        convertView.setBackgroundResource(R.color.ac_background_color);
      }
      return convertView;
    }

    /**
     * attach keeps the listener registered on the progress view so a later reuse of the row can
     * remove it.
     */
    class ViewHolder {
      ImageView image;
      CircleProgress progress;
      TextView text;
      View.OnAttachStateChangeListener attach;
    }

    /**
     * For example, toggling position 3 when it is unset stores true at 3, and toggling again
     * deletes the key, so the array only ever holds true values.
     */
    public void toggleSelection(int position) {
      selectView(position, !mSelectedItemsIds.get(position));
    }

    public void selectView(int position, boolean value) {
      if (value) {
        mSelectedItemsIds.put(position, value);
      } else {
        mSelectedItemsIds.delete(position);
      }

      notifyDataSetChanged();
    }

    /**
     * Replacing the array drops every selection at once; notifyDataSetChanged redraws the
     * backgrounds.
     */
    public void removeSelection() {
      mSelectedItemsIds = new SparseBooleanArray();
      notifyDataSetChanged();
    }

    public SparseBooleanArray getSelectedIds() {
      return mSelectedItemsIds;
    }

    /**
     * Deletes the file and then the database record of the matching stored manual; a manual with
     * no stored record is left alone.
     */
    public void remove(Manual aManual) {
      Manual dbManual = manualsResourceManager.getManualByManual(aManual);
      if (dbManual != null) {
        File f = manualsResourceManager.getManualPath(getActivity(), dbManual);
        f.delete();
        dbManual.delete();
      }
    }
  }

  /**
   * Opens the manual when both its record and its file exist; otherwise starts a download unless
   * one is already running under the same key.
   */
  private class ProgressHandler implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      final Manual manual = (Manual) v.getTag();

      final Manual dbManual = manualsResourceManager.getManualByManual(manual);
      final File manualFile = manualsResourceManager.getManualPath(getActivity(), dbManual);

      if ((manualFile != null) && (dbManual != null) && manualFile.exists()) {
        final Bundle args = new Bundle();
        args.putLong("manualid", dbManual.getId());
        mListener.onFragmentInteraction(ManualListFragment.this, ACTION_MANUAL_SELECTED, args);
      } else {
        ManualDownloadHandler d = downloads.get(makeManualIndex(manual));
        // A second tap during a running download finds the existing handler and does nothing, so
        // no duplicate task is started.
        if (d == null) {
          addDownload(manual);
          d = downloads.get(makeManualIndex(manual));
          // The new handler is registered at once so this view shows the progress from the first
          // update.
          if (d != null) {
            d.setListener((CircleProgress) v);
          }
        }
      }
    }
  }

  /**
   * Also follows the progress view's attach state, so the download's weak reference points at a
   * view on screen and is released when that view leaves the window.
   */
  @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
  private class ProgressHandlerPostHoneycomb extends ProgressHandler implements View.OnAttachStateChangeListener, View.OnClickListener {
    @Override
    public void onViewAttachedToWindow(View v) {
      final Manual manual = (Manual) v.getTag();

      final ManualDownloadHandler d = downloads.get(makeManualIndex(manual));
      if (d != null) {
        d.setListener((CircleProgress) v);
      }
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
      final Manual manual = (Manual) v.getTag();

      final ManualDownloadHandler d = downloads.get(makeManualIndex(manual));
      if (d != null) {
        // Clearing the listener stops view updates, while progress keeps accumulating in the
        // handler for the next view that registers.
        d.setListener(null);
      }
    }
  }

  /**
   * Creating the handler starts its task immediately, so the map entry always stands for a running
   * download.
   */
  private void addDownload(Manual manual) {
    final ManualDownloadHandler d = new ManualDownloadHandler(getActivity(), manual);
    downloads.put(makeManualIndex(manual), d);
  }

  /**
   * For example model "X", lang "en" and revision 3 give the key "X_en_3".
   */
  private String makeManualIndex(Manual manual) {
    return String.format("%s_%s_%d", manual.model, manual.lang, manual.revision);
  }

  /**
   * Callbacks delivered by ManualDownloadTask from its UI-thread AsyncTask methods.
   */
  public interface ManualDownloadHandlerInterface {
    void onDownloadStarted();

    void onDownloadCompleted(int result);

    void onDownloadFailed(String reason);

    void onDownloadProgress(float percentage);
  }

  /**
   * Copies a URL to a file in the background; the result is ERROR on failure and 1 on success, and
   * progress is published as a fraction from 0 to 1.
   */
  public class ManualDownloadTask extends AsyncTask<Void, Float, Integer> {
    /**
     * Message codes for sendMessage; ERROR is also the result doInBackground returns on failure.
     */
    private final int ERROR = -1;
    private final int START = 0;
    private final int INPROGRESS = 1;
    private final int COMPLETE = 2;
    /**
     * Held weakly, so the task keeps no handler alive; once the handler is collected, messages are
     * dropped.
     */
    WeakReference<ManualDownloadHandlerInterface> mDownloadHandler;
    String mUrl;
    File mDest;

    public ManualDownloadTask(String src, File dest, ManualDownloadHandlerInterface downloadHandler) {
      mUrl = src;
      mDest = dest;
      Log.d("MANUAL: ", src + " " + dest.getAbsolutePath());
      setDownloadHandler(downloadHandler);
    }

    public void setDownloadHandler(ManualDownloadHandlerInterface downloadHandler) {
      mDownloadHandler = new WeakReference<ManualDownloadHandlerInterface>(downloadHandler);
    }

    private void sendMessage(int what, Float progress) {
      // Get download handler.  Return immediately if it is not set.
      ManualDownloadHandlerInterface downloadHandler = mDownloadHandler.get();
      if (downloadHandler == null) {
        return;
      }

      switch (what) {
        case ERROR:
          downloadHandler.onDownloadFailed("");
          break;

        case START:
          downloadHandler.onDownloadStarted();
          break;

        case INPROGRESS:
          downloadHandler.onDownloadProgress(progress);
          break;

        case COMPLETE:
          downloadHandler.onDownloadCompleted(progress.intValue());
          break;
      }
    }

    @Override
    protected Integer doInBackground(Void... params) {
      HttpURLConnection conn = null;
      InputStream input = null;
      OutputStream output = null;
      try {
        // Spaces are stripped from the source before it is parsed as a URL.
        URL url = new URL(mUrl.replace(" ", ""));
        conn = (HttpURLConnection) url.openConnection();
        conn.setUseCaches(false);
        conn.connect();

        final int resp = conn.getResponseCode();
        // Any status other than 200 ends the task as ERROR before the destination file is opened.
        if (resp != 200) {
          return ERROR;
        }

        final int lengthOfFile = conn.getContentLength();


        // The body is read through url.openStream, a separate connection from conn, in an
        // 8192-byte buffer.
        input = new BufferedInputStream(url.openStream(), 8192);
        output = new FileOutputStream(mDest);

        byte data[] = new byte[1024];

        // A float total keeps the division fractional. For example, 4096 of 16384 bytes publishes
        // 0.25. Without a content length (-1) no progress is published.
        float total = 0;
        int count;

        while ((count = input.read(data)) != -1) {
          total += count;
          if (lengthOfFile > 0) {
            publishProgress(total / lengthOfFile);
          }
          output.write(data, 0, count);
        }

        // Streams are closed here on success; the finally block closes them again only as a
        // fallback.
        output.flush();
        output.close();
        input.close();
      } catch (Exception e) {
        Log.e("Error: ", e.getMessage());
        // No partial file is left behind.
        mDest.delete();
        return ERROR;
      } finally {
        if (conn != null) {
          conn.disconnect();
        }
        try {
          if (output != null) output.close();
          if (input != null) input.close();
        } catch (IOException e) {
        }
      }
      // onPostExecute passes this 1 to onDownloadCompleted, which sets the view's progress to 1.0,
      // the same value getView uses for a stored manual.
      return 1;
    }

    @Override
    protected void onPreExecute() {
      sendMessage(START, null);
    }

    @Override
    protected void onProgressUpdate(Float... values) {
      // Only the first published value is forwarded; doInBackground publishes one value per call.
      sendMessage(INPROGRESS, values[0]);
    }

    @Override
    protected void onPostExecute(Integer aInteger) {
      // Failures are reported on the UI thread and never marked as completed
      if (aInteger == ERROR) {
        sendMessage(ERROR, null);
      } else {
        sendMessage(COMPLETE, aInteger.floatValue());
      }
    }
  }

  /**
   * Bridges one task and the row view currently registered: it keeps the latest progress, saves
   * the manual record on success and removes its map entry when the task ends either way.
   */
  private class ManualDownloadHandler implements ManualDownloadHandlerInterface {
    private WeakReference<CircleProgress> mProgressListener;
    private float mProgress = 0.0f;
    private Manual mManual;
    private ManualDownloadTask mDownload;

    public ManualDownloadHandler(Context context, Manual manual) {
      // The copy takes the fragment's model with the manual's revision and lang; this copy's file
      // path is the download target and its key is the one removed later.
      mManual = new Manual(model, manual.revision, manual.lang);
      mDownload = new ManualDownloadTask(
          manualsResourceManager.getManualUrl(context, manual),
          manualsResourceManager.getManualPath(context, mManual), this);
      mDownload.execute();
    }

    public float getProgress() {
      return mProgress;
    }

    /**
     * Pushes the stored progress right away, so a row registered mid-download shows the current
     * state rather than waiting for the next update.
     */
    public void setListener(CircleProgress listener) {
      mProgressListener = new WeakReference<CircleProgress>(listener);
      if (mProgressListener.get() != null) {
        mProgressListener.get().setProgress(mProgress);
      }
    }

    @Override
    public void onDownloadStarted() {
    }

    @Override
    public void onDownloadCompleted(int result) {
      // Saving the record lets getManualByManual find it, so later taps open the manual instead of
      // downloading it.
      mManual.save();
      downloads.remove(makeManualIndex(mManual));
      if (mProgressListener.get() != null) {
        mProgressListener.get().setProgress(result);
      }
      // The toast appears only when the fragment has no activity; otherwise the row's progress
      // view shows the completion.
      if (getActivity() == null) {
        Toast.makeText(context, "Manual downloaded", Toast.LENGTH_LONG).show();
      }
    }

    @Override
    public void onDownloadFailed(String reason) {
      // -1.0 is the same value getView shows for a manual that is not stored.
      mProgress = -1.0f;
      if (mProgressListener.get() != null) {
        mProgressListener.get().setProgress(mProgress);
      }
      downloads.remove(makeManualIndex(mManual));
      // The dialog needs the activity, so none is shown once the fragment is detached.
      if (getActivity() != null) {
        new AlertDialog.Builder(getActivity())
            .setTitle("Download error")
            .setMessage("Are you connected to the internet?")
            .setPositiveButton(R.string.close, null).show();
      }
    }

    @Override
    public void onDownloadProgress(float percentage) {
      mProgress = percentage;
      if (mProgressListener.get() != null) {
        mProgressListener.get().setProgress(mProgress);
      }
    }
  }

  /**
   * Action mode callback for the pre-Honeycomb path; it inflates the row menu in
   * onPrepareActionMode and leaves onCreateActionMode empty.
   */
  private final class ModeCallback implements ActionMode.Callback {
    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
      MenuInflater inflater = ((BaseFragmentActivity) getActivity()).getMenuInflater();
      inflater.inflate(R.menu.menu_row_manual, menu);

      return true;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
      return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
      adapter.removeSelection();

      // mMode is cleared only when it is this mode, so a newer mode that has replaced it is not
      // lost.
      if (mode == mMode) {
        mMode = null;
      }
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
      boolean handled = false;
      switch (item.getItemId()) {
        case R.id.ac_menu_delete:
          // Same deletion as the modal path: positions are visited from the last key down and each
          // one still marked true is removed.
          SparseBooleanArray selected = adapter.getSelectedIds();
          for (int i = (selected.size() - 1); i >= 0; i--) {
            if (selected.valueAt(i)) {
              final Manual selectedItem = adapter.getItem(selected.keyAt(i));
              adapter.remove(selectedItem);
            }
          }
          // Finishing the mode leads to onDestroyActionMode, which clears the selection and mMode.
          mode.finish();
          handled = true;
        default:
          break;
      }
      return handled;
    }
  }
}
