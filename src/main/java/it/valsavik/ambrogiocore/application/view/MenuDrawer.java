package it.valsavik.ambrogiocore.application.view;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import it.valsavik.ambrogiocore.R;
import it.valsavik.ambrogiocore.application.model.mainmenu.MainMenuResourceManager;
import it.valsavik.ambrogiocore.application.view.common.SectionDivider;

import java.util.ArrayList;
import java.util.List;

/**
 * A ListView that shows menu sections and their actions as one flat list of Bundles. Each row's
 * "isSection" flag decides whether it is drawn as a divider or as an action.
 */
public class MenuDrawer extends ListView {

    /**
     * Each section Bundle is followed directly by its actions. An index here is the same as the
     * adapter position and the click position.
     */
    private List<Bundle> all;
    private MenuAdapter adapter;
    private OnActionClickListener actionClickListener;
    private MainMenuResourceManager menuResource;

    /**
     * Listener used to be notified when the action is selected.
     */
    public interface OnActionClickListener {

        /**
         * Notify when an action is clicked.
         * @param item the item clicked.
         */
        void actionClicked(Bundle item);
    }

    /**
     * Create a instance of {@link MenuDrawer}.
     */
    public MenuDrawer(Context context) {
        super(context);
        initialize();
    }

    /**
     * Create a instance of {@link MenuDrawer}.
     */
    public MenuDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    /**
     * Create a instance of {@link MenuDrawer}.
     */
    public MenuDrawer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    /**
     * Initialize the view.
     */
    private void initialize() {
        // The list starts empty, so getCount is zero and no row is built until setResources is
        // called.
        all = new ArrayList<Bundle>();
        adapter = new MenuAdapter();

        setAdapter(adapter);
    }

    /**
     * Set the manager of the menu resources.
     * @param resource the resource manager.
     */
    public void setResources(MainMenuResourceManager resource) {
        menuResource = resource;

        // The list is replaced, not appended to, so calling setResources again rebuilds every row
        // instead of duplicating them.
        all = new ArrayList<Bundle>();

        for (Bundle section : menuResource.getSections()) {
            all.add(section);

            // Actions are looked up by the section's "type" string. A section with no actions
            // still gets its divider row.
            for (Bundle action : menuResource.getActionsInSection(section.getString("type"))) {
                all.add(action);
            }
        }

        // This must come after the rebuild, so that the list re-reads the count and the rows from
        // the new list.
        adapter.notifyDataSetChanged();
    }

    /**
     * Set the listener used to be notified when the action is selected.
     * @param listener the listener.
     */
    public void setActionClickListener(OnActionClickListener listener) {
        actionClickListener = listener;
    }

    @Override
    public boolean performItemClick(View view, int position, long id) {
        Bundle item = all.get(position);
        // Section rows never reach the listener, and the listener is optional. The listener runs
        // before the ListView's own click handling.
        if (!item.getBoolean("isSection") && actionClickListener != null) {
            actionClickListener.actionClicked(item);
        }

        return super.performItemClick(view, position, id);
    }

    /**
     * The menu adapter used inside the drawer.
     */
    public class MenuAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return all.size();
        }

        @Override
        public Bundle getItem(int position) {
            return all.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so ids cannot tell rows apart.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Bundle item = getItem(position);

            return item.getBoolean("isSection")
                            ? getSectionView(item, position, convertView, parent)
                            : getActionView(item, position, convertView, parent);
        }

        /**
         * Get the action view.
         * @param item current item.
         * @param position position of the item.
         * @param convertView the view to convert, or null.
         * @param parent the parent view.
         * @return the converted view.
         */
        private View getActionView(Bundle item, int position, View convertView, ViewGroup parent) {

            ViewHolderAction holder;
            // Only a recycled action row is reused. A recycled section divider fails the tag-class
            // check, and a new action row is inflated instead.
            if (convertView != null && convertView.getTag().getClass() == ViewHolderAction.class) {
                holder = (ViewHolderAction)convertView.getTag();
            } else {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.row_text, parent, false);

                holder = new ViewHolderAction();
                holder.text = (TextView) convertView.findViewById(R.id.ac_row_text);
                holder.notification = (TextView) convertView.findViewById(R.id.ac_notification_icon);

                convertView.setTag(holder);
            }

            holder.text.setText(item.getString("title"));

            return convertView;
        }

        /**
         * Get the section view.
         * @param item current item.
         * @param position position of the item.
         * @param convertView the view to convert, or null.
         * @param parent the parent view.
         * @return the converted view.
         */
        private View getSectionView(Bundle item, int position, View convertView, ViewGroup parent) {

            SectionDivider item_view;
            // Only a recycled section divider is reused. An action row passed in is discarded, and
            // a new SectionDivider is created.
            if (convertView == null || convertView.getTag().getClass() != ViewHolderSection.class) {
                convertView = new SectionDivider(getContext());

                convertView.setTag(new ViewHolderSection());
            }

            // This cast holds because every view tagged with ViewHolderSection is created here as
            // a SectionDivider.
            item_view = (SectionDivider)convertView;
            item_view.setText(item.getString("title"));

            return convertView;
        }

        class ViewHolderAction {

            TextView text;
            TextView notification;
        }

        /**
         * This class is empty on purpose. Its class serves only as the tag that marks a view as a
         * section divider.
         */
        class ViewHolderSection {
        }
    }
}
