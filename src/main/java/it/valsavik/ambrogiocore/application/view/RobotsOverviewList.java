package it.valsavik.ambrogiocore.application.view;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.valsavik.ambrogiocore.R;
import it.valsavik.ambrogiocore.application.model.robots.Robot;
import it.valsavik.ambrogiocore.application.model.robots.RobotsResourceManager;
import it.valsavik.ambrogiocore.library.robot.commons.FirmwareManager;
import it.valsavik.ambrogiocore.library.robot.commons.ImageManager;
import it.valsavik.ambrogiocore.library.robot.commons.PacketManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the paired robots, or a single pair-prompt row when there are none. As image listener, it
 * shows an alert when a robot image is missing, until it is detached from its window.
 */
public class RobotsOverviewList extends RelativeLayout implements ImageManager.ImageRobotListener{
    private static final String TAG = "RobotActivity";

    ListView robotList;

    private RobotsAdapter adapter;
    private List<Robot> robots;
    private ImageManager imageManager;
    /**
     * This flag is recomputed on every getCount call. getItem, getItemId, getView and the click
     * handler all rely on the value from the last count.
     */
    private boolean hasRobots;

    private OnInteractionListener interactionListener;

    /**
     * Listener used to handle interaction.
     */
    public interface OnInteractionListener {

        /**
         * Notify when the pair button is clicked.
         */
        void onPairButtonPressed();

        /**
         * Notify when a robot is selected.
         * @param position the position selected.
         */
        void onRobotSelected(int position);
    }

    /**
     * Create a instance of {@link RobotsOverviewList}.
     */
    public RobotsOverviewList(Context context) {
        super(context);

        init(context);
    }

    /**
     * Create a instance of {@link RobotsOverviewList}.
     */
    public RobotsOverviewList(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    /**
     * Create a instance of {@link RobotsOverviewList}.
     */
    public RobotsOverviewList(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context);
    }

    /**
     * Initialize the view.
     * @param context the context of the application.
     */
    private void init(Context context) {
        inflate(context, R.layout.widget_robots_overview, this);

        robotList = (ListView) findViewById(R.id.ac_list_view);

        robots = new ArrayList<>();
        adapter = new RobotsAdapter();
        robotList.setAdapter(adapter);

        robotList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // With no robots, the only row is the pair prompt. Tapping that row selects
                // nothing, because the prompt handles its own click.
                if (interactionListener != null && hasRobots) {
                    interactionListener.onRobotSelected(position);
                }
            }
        });

        // The flag means "empty" until the first getCount recomputes it.
        hasRobots = false;

        imageManager = ImageManager.getInstance(getContext());
        // This view is registered as the image listener, so onRobotImageNotFound shows its dialog
        // in this view's context.
        imageManager.setImageRobotListener(this);
    }

    public ListView getList() {
        return this.robotList;
    }

    /**
     * Set the listener received when the buttons are clicked.
     * @param interactionListener the listener.
     */
    public void setOnInteractionListener(OnInteractionListener interactionListener) {
        this.interactionListener = interactionListener;
    }

    /**
     * Set the robots to show in the list.
     * @param robots the robots.
     */
    public void setRobots(List<Robot> robots) {
        // The list is kept by reference. getCount reads its size on every layout.
        this.robots = robots;
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onRobotImageNotFound() {
        // The positive button has no listener, so it only dismisses the dialog.
        new AlertDialog.Builder(getContext())
                .setMessage(R.string.update_catalog_alert)
                .setPositiveButton(R.string.ok, null).create().show();
    }

    @Override
    protected void onDetachedFromWindow() {
        // The image manager outlives this view and its screen, so it must not keep them.
        imageManager.removeImageRobotListener(this);
        super.onDetachedFromWindow();
    }

    public class RobotsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            int n = robots.size();

            hasRobots = n > 0;

            // An empty list still yields one row, the pair prompt. For example, 0 robots gives 1
            // row and 3 robots give 3 rows.
            return Math.max(1, n);
        }

        @Override
        public Robot getItem(int position) {
            return hasRobots ? robots.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // While robots exist, a row's id is the robot's id.
            return hasRobots ? robots.get(position).getId() : 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return hasRobots ? getRobotView(position, convertView, parent)
                             : getConnectView(position, convertView, parent);
        }

        /**
         * Get the robot view.
         * @param position the position of the view.
         * @param convertView the view to convert.
         * @param parent the parent.
         * @return the new view.
         */
        private View getRobotView(int position, View convertView, ViewGroup parent) {
            Robot robot = getItem(position);

            ViewHolder holder;
            if (convertView != null && convertView.getTag() != null) {
                holder = (ViewHolder)convertView.getTag();
            } else {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.row_robot_overview, parent, false);

                holder = new ViewHolder();
                holder.image = (ImageView) convertView.findViewById(R.id.ac_robot_image);
                holder.model = (TextView) convertView.findViewById(R.id.ac_robot_model);
                holder.name = (TextView) convertView.findViewById(R.id.ac_robot_name);
                holder.revision = (TextView) convertView.findViewById(R.id.ac_robot_revision);
                holder.notification = (TextView) convertView.findViewById(R.id.ac_notification_icon);
                holder.disclosureIcon = (TextView) convertView.findViewById(R.id.ac_right_arrow);

                convertView.setTag(holder);
            }

            // programid is narrowed to a byte for every lookup, so values above 127 wrap around.
            // For example, 200 becomes -56.
            holder.image.setImageBitmap(imageManager.getImageDrawable((byte) robot.programid));
            holder.model.setText(PacketManager.getInstance(getContext()).getRobotModel((byte)robot.programid));
            // The revision is shown with an "r" prefix, so revision 12 reads "r12".
            holder.revision.setText("r" + robot.revision);

            // A null or empty name hides the view, so it takes no space.
            if (robot == null || robot.name == null || robot.name.isEmpty()) {
                holder.name.setVisibility(View.GONE);
            } else {
                holder.name.setVisibility(View.VISIBLE);
                holder.name.setText(robot.name);
            }

            // The disclosure arrow appears only when a listener is set, since without one a tap on
            // a robot does nothing.
            holder.disclosureIcon.setVisibility(interactionListener != null
                    ? View.VISIBLE
                    : View.GONE);

            // Check if the firmware is up-to-date.
            RobotsResourceManager robotsResourceManager = RobotsResourceManager.instance(getContext());
            // The badge needs the robot's revision to be lower than the known firmware revision
            // for its program id. The catalog entry must also allow updates, and that is checked
            // only when the first test holds.
            if (robot.revision < FirmwareManager.getInstance(getContext()).getFirmwareRevision((byte)robot.programid) &&
                robotsResourceManager.getRobotByProgramID((byte)robot.programid).isUpdateFunctionAvailable()) {
                holder.notification.setText(R.string.fa_exclamation_circle);
                holder.notification.setTextColor(Color.YELLOW);
            } else {
                // The text is cleared because rows are recycled. Without this, a reused row would
                // keep another robot's badge.
                holder.notification.setText("");
            }

            return convertView;
        }

        /**
         * Get the connect view.
         * @param position the position of the view.
         * @param convertView the view to convert.
         * @param parent the parent.
         * @return the new view.
         */
        private View getConnectView(int position, View convertView, ViewGroup parent) {
            // The prompt row is always inflated fresh and never given a tag. That keeps
            // getRobotView from reusing it as a robot row, since that method reuses only tagged
            // views.
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.row_robot_overview_no_robots, parent, false);

            // Only the ac_pair_content area starts pairing, and only while a listener is set.
            convertView.findViewById(R.id.ac_pair_content).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (interactionListener != null) {
                        interactionListener.onPairButtonPressed();
                    }
                }
            });

            return convertView;
        }

        class ViewHolder {

            ImageView image;
            TextView model;
            TextView name;
            TextView revision;
            TextView notification;
            TextView disclosureIcon;
        }
    }
}
