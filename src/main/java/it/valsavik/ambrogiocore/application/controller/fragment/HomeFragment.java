/*
 * Shows the saved robots and a news list, and turns taps into messages or screens. onResume
 * reloads robots from Robot.listAll and news from NewsResourceManager. Robot selection and the
 * pair button go to the hosting listener as MESSAGE_CONNECT, with the robot address in a Bundle,
 * or MESSAGE_PAIR; news taps open WebActivity. A context menu on the robot list deletes a robot or
 * launches RenameRobotActivity, reloading the list after a delete or an OK rename result. The
 * fragment listens to NewsResourceManager from onViewCreated to onDestroyView and reloads news on
 * the UI thread when an update completes.
 */
package it.valsavik.ambrogiocore.application.controller.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import it.valsavik.ambrogiocore.R;
import it.valsavik.ambrogiocore.application.controller.RenameRobotActivity;
import it.valsavik.ambrogiocore.application.controller.WebActivity;
import it.valsavik.ambrogiocore.application.model.RemoteResourcesManager;
import it.valsavik.ambrogiocore.application.model.news.NewsItemResource;
import it.valsavik.ambrogiocore.application.model.news.NewsResourceManager;
import it.valsavik.ambrogiocore.application.model.robots.Robot;
import it.valsavik.ambrogiocore.application.view.NewsList;
import it.valsavik.ambrogiocore.application.view.RobotsOverviewList;
import it.valsavik.ambrogiocore.library.base.controller.fragment.BaseFragment;
import it.valsavik.ambrogiocore.library.utility.DisplayUtility;
import it.valsavik.ambrogiocore.library.utility.ListViewUtility;

import java.util.List;

public class HomeFragment extends BaseFragment
        implements RobotsOverviewList.OnInteractionListener, NewsList.OnNewsItemClickListener, RemoteResourcesManager.RemoteResourcesManagerListener {

    // message strings
    public static final String MESSAGE_PAIR = "pair";
    /**
     * Sent with a Bundle whose "address" key holds the chosen robot's address.
     */
    public static final String MESSAGE_CONNECT = "connect";

    /**
     * Positions from onRobotSelected index this list, so it is always set together with robotList
     * in initRobotList.
     */
    private List<Robot> robots;
    private RobotsOverviewList robotList;
    NewsList newsList;

    public HomeFragment() { }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment HomeFragment.
     */
    public static HomeFragment newInstance() {
        HomeFragment fragment = new HomeFragment();
        // Empty arguments Bundle; the fragment needs no parameters.
        Bundle args = new Bundle();
        // fragment must have params...
        // ...for now use this Bundle and put nothing
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflate layout
        View v = inflater.inflate(R.layout.fragment_home, container, false);

        // retrieve views
        robotList = (RobotsOverviewList)v.findViewById(R.id.ac_robots_overview_list);
        newsList = (NewsList)v.findViewById(R.id.ac_news_list);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Paired with removeListener in onDestroyView, so callbacks stop once the view is gone.
        NewsResourceManager.instance(getActivity()).addListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        NewsResourceManager.instance(getActivity()).removeListener(this);
    }

    @Override
    public void onResume() {
        // Reloads both lists on every resume, picking up robots paired or renamed elsewhere.
        super.onResume();
        
        // initialize list of robots available...
        initRobotList();
        // ...and news
        initNewsList();
    }

    private void initRobotList() {
        robots = Robot.listAll(Robot.class);
        robotList.setRobots(robots);
        robotList.setOnInteractionListener(this);

        // show robots' context menu only if there's at least one of them,
        // otherwise unregister current context menu, if any registered
        if (robots.size() > 0) {
            // The context menu is only registered when there is a robot to act on.
            registerForContextMenu(robotList.getList());
        } else {
            unregisterForContextMenu(robotList.getList());
        }

        // Resizes the list to fit its rows, passing 160 dp converted to pixels.
        ListViewUtility.setListViewHeightBasedOnChildren(robotList.getList(), (int)DisplayUtility.getDP(getActivity(), 160));
    }

    private void initNewsList() {
        // A NullPointerException here is swallowed, leaving the news list as it was, and the
        // height is still recomputed.
        try {
            newsList.setNewsItems(NewsResourceManager.instance(getActivity()).getList());
            newsList.setNewsItemClickListener(this);
        }
        catch (NullPointerException e) { }

        ListViewUtility.setListViewHeightBasedOnChildren(newsList.getList(), (int)DisplayUtility.getDP(getActivity(), 160));
    }

    //
    // RobotsOverviewList.OnInteractionListener implementation
    //

    @Override
    public void onPairButtonPressed() {
        mListener.onFragmentInteraction(this, MESSAGE_PAIR, null);
    }

    @Override
    public void onRobotSelected(int position) {
        Bundle params = new Bundle();
        // Position is taken from the list set in initRobotList.
        params.putString("address", robots.get(position).address);
        mListener.onFragmentInteraction(this, MESSAGE_CONNECT, params);
    }

    //
    // NewsList.OnNewsItemClickListener implementation
    //

    @Override
    public void onNewsItemClick(int position, NewsItemResource item) {
        WebActivity.startActivity(getActivity(), item.getUrl(), getResources().getString(R.string.news));
    }

    //
    // Context menu for robots' list
    //

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Only the robot list gets this menu.
        if (v == robotList.getList()) {
            ListView lv = (ListView)v;
            AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo)menuInfo;
            Robot selected = (Robot)lv.getItemAtPosition(acmi.position);

            // use different groups to distinguish between available menu item
            long id = selected.getId();
            // The group id tells the two actions apart (0 delete, 1 rename) and the item id
            // carries the robot id, so onContextItemSelected reads both from the MenuItem.
            menu.add(0, (int) id, 0, R.string.delete_robot);                // delete robot
            menu.add(1, (int) id, 1, R.string.rename_robot);                // rename robot
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();

        int menuGroup = item.getGroupId();
        int robotId = item.getItemId();

        switch (menuGroup) {
            case 0: {
                // delete robot
                Robot.deleteAll(Robot.class, "id = ?", String.format("%d", robotId));
                initRobotList();
                break;
            }

            case 1: {
                // rename robot
                Intent renameIntent = new Intent(getActivity(), RenameRobotActivity.class);
                renameIntent.putExtra("robot_id_param", robotId);
                // The result returns to onActivityResult under the same request code.
                startActivityForResult(renameIntent, RenameRobotActivity.REQUEST_CODE);
                break;
            }
        }

        // Returns true for every group, consuming the selection.
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // rename robot
            case RenameRobotActivity.REQUEST_CODE: {
                // Reloads only when the rename reports RESULT_OK.
                if (resultCode == Activity.RESULT_OK) {
                    initRobotList();
                }
                break;
            }

            default: {}
        }
    }

    //
    // RemoteResourcesManagerListener implementation
    //

    @Override
    public void onUpdateCompleted(RemoteResourcesManager manager) {
        // Skips updates after detachment and from other managers, comparing by identity with the
        // news manager instance; initNewsList touches views, so it is posted to the UI thread.
        if (getActivity() != null && manager == NewsResourceManager.instance(getActivity())) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    initNewsList();
                }
            });
        }
    }
}
