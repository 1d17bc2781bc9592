package it.valsavik.ambrogiocore.application.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.valsavik.ambrogiocore.R;
import it.valsavik.ambrogiocore.application.model.robots.RobotMenuItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a robot's menu items. The item whose action is "update" gets a warning badge while an
 * update is flagged as available.
 */
public class RobotMenuList extends RelativeLayout {

    private ListView menuList;
    private MenuItemAdapter adapter;
    private OnMenuItemClickListener menuItemClickListener;
    /**
     * This flag is read only when rows are bound. Changing it takes effect only on the next bind.
     */
    private boolean updateAvailable;
    /**
     * The adapter and the click handler read this list at call time, using the same position
     * index.
     */
    public List<RobotMenuItem> menuItems;

    /**
     * Listener used to handle user action.
     */
    public interface OnMenuItemClickListener {

        /**
         * Notify when the menu item is clicked.
         * @param position the position of the menuItem clicked in the list.
         * @param menuItem the menu item.
         */
        void onMenuItemClick(int position, RobotMenuItem menuItem);
    }

    /**
     * Create a instance of {@link RobotMenuList}.
     */
    public RobotMenuList(Context context) {
        super(context);

        init(context);
    }

    /**
     * Create a instance of {@link RobotMenuList}.
     */
    public RobotMenuList(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    /**
     * Create a instance of {@link RobotMenuList}.
     */
    public RobotMenuList(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context);
    }

    /**
     * Initialize the view.
     * @param context the context of the application.
     */
    private void init(Context context) {
        inflate(context, R.layout.widget_robot_menu, this);

        menuItems = new ArrayList<RobotMenuItem>();
        adapter = new MenuItemAdapter();
        menuList = (ListView) findViewById(R.id.ac_list_view);
        menuList.setAdapter(adapter);

        menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (menuItemClickListener != null) {
                    menuItemClickListener.onMenuItemClick(position, menuItems.get(position));
                }
            }
        });
    }

    public ListView getList(){
        return this.menuList;
    }
    /**
     * Set the true if an update is available for this robot
     * @param state the value
     */
    public void setUpdateAvailable(boolean state){
        // This method does not call notifyDataSetChanged, so rows already on screen keep their old
        // badge until they are bound again.
        this.updateAvailable = state;
    }
    /**
     * Set the items to show.
     * @param items the List of element to show in the list.
     */
    public void setMenuItems(List<RobotMenuItem> items) {
        // The list is kept by reference, not copied.
        this.menuItems = items;
        adapter.notifyDataSetChanged();
    }

    /**
     * Set the listener.
     * @param listener the listener to notify.
     */
    public void setMenuItemClickListener(OnMenuItemClickListener listener) {
        this.menuItemClickListener = listener;
    }

    /**
     * This adapter convert the RobotMenuItem data in views to put inside the list.
     */
    public class MenuItemAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return menuItems.size();
        }

        @Override
        public RobotMenuItem getItem(int position) {
            return menuItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView != null && convertView.getTag() != null) {
                holder = (ViewHolder)convertView.getTag();
            } else {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.row_robot_menu_item, parent, false);

                holder = new ViewHolder();
                holder.icon = (TextView) convertView.findViewById(R.id.ac_row_icon);
                holder.text = (TextView) convertView.findViewById(R.id.ac_row_text);
                holder.notification = (TextView)convertView.findViewById(R.id.ac_notification_icon);

                convertView.setTag(holder);
            }

            holder.icon.setText(getItem(position).getResourceIcon());
            holder.text.setText(getItem(position).getResourceName());

            // The badge needs both conditions: the action equals "update" ignoring case, and
            // updateAvailable is true. Comparing on the constant makes a null action give false.
            if("update".equalsIgnoreCase(getItem(position).getAction()) && updateAvailable){

                holder.notification.setText(R.string.fa_exclamation_circle);
                holder.notification.setTextColor(Color.YELLOW);

            }
            else{
                // The text is cleared because rows are recycled. Without this, a reused row would
                // keep the badge from an "update" row.
                holder.notification.setText("");
            }


            return convertView;
        }

        class ViewHolder {

            TextView icon;
            TextView text;
            TextView notification;
        }
    }
}
