/*
 * Shows the children of a menu as a list. A background task walks the child chain through
 * MenuManager, the adapter draws one row per gathered Bundle, and a tap hands that Bundle to the
 * delegate. onCreate builds the shared elements list and adapter and posts the load. onCreateView
 * later binds that adapter to a new ListView, so onCreate must run first. While the load runs, a
 * non-cancelable progress dialog shows and isBackReady reports false. Rows of type 4 and 8 embed
 * an editor fragment of their own, and all other types show a name over a value.
 */
package it.valsavik.ambrogiocore.library.robot.setup.elements;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.valsavik.ambrogiocore.R;
import it.valsavik.ambrogiocore.library.base.widget.BaseBoldTextView;
import it.valsavik.ambrogiocore.library.base.widget.BaseMediumTextView;
import it.valsavik.ambrogiocore.library.robot.setup.MenuManager;
import it.valsavik.ambrogiocore.library.utility.Utils;

import java.util.ArrayList;

/**
 * Menu type element
 */
public class MenuElement extends ElementFragment {

    /**
     * Row height in dp, turned into pixels for each row by Utils.dps2pixels.
     */
    protected static final int ROW_HEIGHT = 80;

    protected ElementsAdapter adapter;
    /**
     * Shared with the adapter, whose getCount reads this list directly; the load fills it on the
     * UI thread only when it finishes, together with notifying the adapter.
     */
    protected ArrayList<Bundle> elements = null;
    /**
     * True from the load's onPreExecute until its onPostExecute; isBackReady reads it to refuse
     * back navigation while loading.
     */
    private boolean busy;
    /**
     * False until the first onResume, so only later resumes redraw the rows.
     */
    private boolean resumed;

    protected ListView list;

    //Loading
    protected ProgressDialog loading;

    public MenuElement(){
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Created before the adapter because the adapter is given, and keeps counting, this same
        // instance.
        elements = new ArrayList<Bundle>();
        busy = false;

        adapter = new ElementsAdapter(getActivity(), elements);
        adapter.notifyDataSetChanged();

        // The load starts 100 ms later through a Handler made on the thread running onCreate, so
        // execute is called on the UI thread as AsyncTask requires.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // The string argument is never read by doInBackground.
                new LoadListTask().execute("");
            }
        }, 100);

        resumed = false;
    }

    public void onResume(){
        super.onResume();
        Log.d(TAG, "Resume");
        if(!resumed){
            resumed = true;

        } else {
            Log.d(TAG, "data set changed");
            // On each resume after the first, rows are rebuilt from the current contents of their
            // Bundles.
            adapter.notifyDataSetChanged();
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        //Create view
        View elementView = super.onCreateView(inflater, container, savedInstanceState);

        // A new ListView is made each time the view is created, bound to the adapter from
        // onCreate, so rows already loaded show again without a new load.
        list = new ListView(getActivity());
        list.setAdapter(adapter);

        list.setOnItemClickListener(
            new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if(delegate != null){
                        // The tapped row's Bundle, exactly as the load stored it, goes to the
                        // delegate; with no delegate the tap does nothing.
                        delegate.elementCreateElement((Bundle)parent.getItemAtPosition(position));
                    }
                }
            }
        );

        ((BaseView) elementView).postListView(list);
        return elementView;
    }

    @Override
    public void onDestroy(){
        // A load still running shows its dialog on this fragment's activity.
        if(loading != null){
            loading.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public boolean isBackReady(){
        // Back is refused while the load is running.
        return !busy;
    }

    /**
     * Background task for loading
     */
    private class LoadListTask extends AsyncTask<String, Void, Integer> {
        /**
         * Filled only on the background thread and read in onPostExecute on the UI thread, so the
         * adapter's own list is not touched off the UI thread.
         */
        private final ArrayList<Bundle> loaded = new ArrayList<Bundle>();

        @Override
        protected void onPreExecute(){
            // Non-cancelable, so the user cannot dismiss it while the chain is read; it goes away
            // in onPostExecute or in onDestroy.
            loading = ProgressDialog.show(getActivity(), null, "Loading ...");
            loading.setIndeterminate(true);
            loading.setCancelable(false);
            busy = true;
        }

        @Override
        protected Integer doInBackground(String... params){
            busy = true;
            //Gather the elements by walking the menu children through MenuManager

            byte elementId = elementInfo.getByte("firstChild");

            // A do-while, so the first child is fetched before any end check, and a returned id of
            // -1 ends the walk. With firstChild 3 and menuNext giving 5 and then -1, loaded holds
            // the fields of 3 and then 5.
            do {
                Bundle element = MenuManager.menuGetField(getContext(), elementId, multipleElementInfo);
                // Elements are gathered off the UI thread and handed to the adapter's list in
                // onPostExecute, after the whole chain is read.
                loaded.add(element);
                elementId = MenuManager.menuNext(elementId);
            } while (elementId != -1);

            // Always 1, so onPostExecute always adds the loaded rows.
            return 1;
        }

        @Override
        protected void onPostExecute(Integer result){
            loading.dismiss();
            // Cleared so that onDestroy does not dismiss the same dialog again.
            loading = null;
            if(result == 1) {
                elements.addAll(loaded);
                adapter.notifyDataSetChanged();
            }
            busy = false;
        }
    }

    /**
     * Elements list adapter
     */
    protected class ElementsAdapter extends ArrayAdapter<Bundle> {

        public ElementsAdapter(Context context, ArrayList<Bundle> elements) {
            super(context, 0, elements);
        }

        public int getCount(){
            return elements.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each call builds a new row from scratch; convertView is not reused.
            View base = null;

            // The default label comes first but still matches only types other than 4 and 8; those
            // two go to the sub field branch below.
            switch ((int)getItem(position).getByte("type") ){
                default:

                    base = new RelativeLayout(getContext());
                    base.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, Utils.dps2pixels(ROW_HEIGHT, getContext())));

                    boolean selected = false;
                    // The row is drawn as selected when the parent's singleSelectedId byte equals
                    // this item's id; without that key no row is selected.
                    if(elementInfo.containsKey("singleSelectedId") && elementInfo.getByte("singleSelectedId") == getItem(position).getByte("id")){
                        selected = true;
                    }
                    stylizeView((RelativeLayout) base, getContext(), selected);

                    LinearLayout row = new LinearLayout(getContext());
                    row.setOrientation(LinearLayout.VERTICAL);
                    row.setLayoutParams( new RelativeLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                    ((RelativeLayout)base).addView(row);

                    // Weights of 70 and 30 out of 100 split the row height, with the name on top
                    // and the value below.
                    row.setWeightSum(100f);

                    TextView name = new BaseBoldTextView(getContext());
                    TextView value = new BaseMediumTextView(getContext());

                    LinearLayout.LayoutParams nameLayText = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 70f);
                    nameLayText.setMargins(Utils.dps2pixels(20, getContext()), 0, 0, 0);
                    name.setLayoutParams(nameLayText);
                    name.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                    name.setTextAppearance(getContext(), R.style.ac_text_large);
                    name.setTypeface(name.getTypeface(), Typeface.BOLD);

                    LinearLayout.LayoutParams valueLayText = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 30f);
                    valueLayText.setMargins(0, 0, Utils.dps2pixels(20, getContext()), 0);
                    value.setLayoutParams(valueLayText);
                    value.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                    value.setTextAppearance(getContext(), R.style.ac_text_small);
                    value.setTypeface(value.getTypeface(), Typeface.BOLD);

                    //Set values
                    name.setText(getItem(position).getString("name"));

                    // The value shown is the first one present of singleLabel, stringValue and
                    // number; a Bundle with none of them shows an empty value.
                    if(getItem(position).containsKey("singleLabel")){
                        value.setText(getItem(position).getString("singleLabel"));
                    } else if(getItem(position).containsKey("stringValue")){
                        value.setText(getItem(position).getString("stringValue"));
                    } else if(getItem(position).containsKey("number")){
                        value.setText(getItem(position).getString("number"));
                    } else {
                        value.setText("");
                    }

                    row.addView(name);
                    row.addView(value);
                    break;

                //Sub field
                case 4:
                case 8:
                    base = new RelativeLayout(getContext());
                    base.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, Utils.dps2pixels(ROW_HEIGHT, getContext())));

                    stylizeView((RelativeLayout) base, getContext());

                    LinearLayout rowEdit = new LinearLayout(getContext());
                    rowEdit.setOrientation(LinearLayout.HORIZONTAL);
                    rowEdit.setLayoutParams( new RelativeLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                    ((RelativeLayout)base).addView(rowEdit);

                    // Here the split is horizontal, with the name on the left half and the editor
                    // frame on the right half.
                    rowEdit.setWeightSum(100f);

                    TextView nameText = new BaseBoldTextView(getContext());

                    LinearLayout.LayoutParams nameTextParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 50f);
                    nameTextParams.setMargins(Utils.dps2pixels(20, getContext()), 0, 0, 0);
                    nameText.setLayoutParams(nameTextParams);
                    nameText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                    nameText.setTextAppearance(getContext(), R.style.ac_text_large);
                    nameText.setText(getItem(position).getString("name"));

                    rowEdit.addView(nameText);

                    FrameLayout frame = new FrameLayout(getContext());
                    // The id byte is read as unsigned, so view ids run from 0 to 255. For example,
                    // a byte of -2 gives 254.
                    int frameId = getItem(position).getByte("id") & 0xFF;
                    frame.setId(frameId);
                    frame.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 50f));

                    rowEdit.addView(frame);

                    ElementFragment elementFragment = null;

                    // Only types 4 and 8 reach this branch, so one of these cases always sets
                    // elementFragment.
                    switch ((int)getItem(position).getByte("type") ){
                        case 4:
                            elementFragment = new ValueElement();
                            break;

                        case 8:
                            elementFragment = new PinElement();
                            break;
                    }

                    if(elementFragment != null){
                        elementFragment.setElementInfo(getItem(position));

                        FragmentTransaction ft = getFragmentManager().beginTransaction();
                        // commit() runs later, so the frame must already be attached by then. It
                        // is found by frameId, and the editor an earlier redraw put there goes.
                        ft.replace(frameId,elementFragment).commit();
                    }

                    break;
            }

            return base;
        }
    }
}
