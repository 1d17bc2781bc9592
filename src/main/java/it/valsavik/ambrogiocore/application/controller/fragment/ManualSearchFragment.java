/*
 * Lists the distinct robot model names that have manuals and reports a tapped model to the host
 * through mListener with ACTION_ROBOT_SELECTED. The names come either from the Manual.listAll
 * records or from ManualsResourceManager, depending on the two-choice selector. updateList
 * rebuilds the shared models list on every resume and every selector change. The adapter, the
 * click listener and the row views all read that same field, so replacing it and calling
 * notifyDataSetChanged refreshes the screen. The selector index is saved under "source" and
 * restored when the view is rebuilt.
 */
package it.valsavik.ambrogiocore.application.controller.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import it.valsavik.ambrogiocore.R;
import it.valsavik.ambrogiocore.application.model.manuals.Manual;
import it.valsavik.ambrogiocore.application.model.manuals.ManualsResourceManager;
import it.valsavik.ambrogiocore.library.base.controller.fragment.BaseFragment;
import it.valsavik.ambrogiocore.library.robot.commons.ImageManager;
import it.valsavik.ambrogiocore.library.widget.TwoChoicesWidget;

import java.util.ArrayList;
import java.util.List;

public class ManualSearchFragment extends BaseFragment {

    public static final String ACTION_ROBOT_SELECTED = "robot_selected";

    private static final String TAG = "MANUALSEARCH";

    private TwoChoicesWidget sourceSelector;
    private ListView listView;

    private ManualModelAdapter adapter;

    /**
     * Distinct model names in first-seen order; the row at position N shows models.get(N), and the
     * click listener relies on that.
     */
    private List<String> models;

    private List<Manual> localManuals;
    private List<Manual> remoteManuals;


    public static ManualSearchFragment newInstance() {
        return new ManualSearchFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_manual_search
                , container, false);


        listView = (ListView) rootView.findViewById(R.id.ac_list_view);

        listView.setOnItemClickListener(itemClickListener);

        sourceSelector = (TwoChoicesWidget) rootView.findViewById(R.id.ac_two_choices_selector);
        sourceSelector.setSelectionListener(sourceListener);
        sourceSelector.setSelected(0);



        // On recreation, the index saved in onSaveInstanceState overrides the default of 0 set
        // just above.
        if (savedInstanceState != null) {
            sourceSelector.setSelected(savedInstanceState.getInt("source"));
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("source", sourceSelector.getSelected());
    }


    @Override
    public void onResume() {
        super.onResume();

        // Rebuilds the list each time the fragment returns to the foreground, not only once at
        // creation.
        updateList();
    }


    private void updateList() {
        // A new list is built each time rather than cleared; the adapter reads the field on every
        // call, so it sees the new list after notifyDataSetChanged.
        models = new ArrayList<>();

        localManuals = Manual.listAll(Manual.class);

        // Index 1 takes model names from the Manual.listAll records, and any other index asks
        // ManualsResourceManager. In both cases contains drops duplicates, so manuals for models
        // A, B, A give [A, B].
        if (sourceSelector.getSelected() == 1) {

            for (Manual manual : localManuals) {
                if (!models.contains(manual.model))
                    models.add(manual.model);
            }

        } else {

            // A NullPointerException raised while fetching or walking the remote list ends the
            // loop early and leaves models with whatever names were added before it, possibly
            // none.
            try {

                remoteManuals = ManualsResourceManager.instance(getActivity()).getList();
                for (Manual manual : remoteManuals) {
                    if (!models.contains(manual.model))
                        models.add(manual.model);
                }

            } catch (NullPointerException e) {}

        }

        // The adapter is created and attached once; later calls only notify it.
        if (adapter == null) {
            adapter = new ManualModelAdapter();
            listView.setAdapter(adapter);
        }

        adapter.notifyDataSetChanged();
    }

    public TwoChoicesWidget.OnSelectionChangeListener sourceListener = new TwoChoicesWidget.OnSelectionChangeListener() {
        @Override
        public void onChange(int newValue, int oldValue) {
            updateList();
        }
    };



    public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            Bundle args = new Bundle();
            // The tapped row's model name travels to the host under the "model" key.
            args.putString("model", models.get(position));

            mListener.onFragmentInteraction(ManualSearchFragment.this, ACTION_ROBOT_SELECTED, args);

        }
    };


    private class ManualModelAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return models.size();
        }

        @Override
        public Object getItem(int position) {
            return models.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            if (convertView == null) {

                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.row_image_and_text, parent, false);

                holder = new ViewHolder();

                holder.image = (ImageView) convertView.findViewById(R.id.ac_row_image);
                holder.text = (TextView) convertView.findViewById(R.id.ac_row_text);

                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The row icon comes from the first program id listed for the model; the Integer is
            // unboxed and then narrowed to a byte, so 200 becomes -56.
            List<Integer> programids = ManualsResourceManager.instance(getActivity()).getProgramidsSupportedByModel(models.get(position));
            if (programids.size() > 0) {
                holder.image.setImageBitmap(ImageManager.getInstance(getActivity()).getImageDrawable((byte)(int)programids.get(0)));
            } else {
                // Clearing the image matters because convertView may be a recycled row that still
                // shows another model's icon.
                holder.image.setImageDrawable(null);
            }
            holder.text.setText(models.get(position));


            return convertView;
        }


        /**
         * Caches the row's two views in the row tag, so recycled rows skip findViewById.
         */
        class ViewHolder {
            ImageView image;
            TextView text;

        }
    }
}
