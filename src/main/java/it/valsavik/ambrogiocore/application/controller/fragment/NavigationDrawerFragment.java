/*
 * Hosts the menu drawer inside a DrawerLayout and keeps its rows in step with the main menu
 * resource. onAttach takes the activity as the click listener. onCreateView gives that listener
 * and the MainMenuResourceManager to the MenuDrawer and subscribes for updates, and onDestroyView
 * unsubscribes. The activity must call setUp once the views exist; until then isDrawerOpen reports
 * false, and closeDrawer and the toolbar toggle do nothing.
 */
package it.valsavik.ambrogiocore.application.controller.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import it.valsavik.ambrogiocore.R;
import it.valsavik.ambrogiocore.application.model.RemoteResourcesManager;
import it.valsavik.ambrogiocore.application.model.mainmenu.MainMenuResourceManager;
import it.valsavik.ambrogiocore.application.view.MenuDrawer;

/**
 * The navigation drawer: a MenuDrawer filled from MainMenuResourceManager and filled again each
 * time that resource is updated. Clicks on its actions go to the host activity, which must
 * implement MenuDrawer.OnActionClickListener.
 */
public class NavigationDrawerFragment extends Fragment implements RemoteResourcesManager.RemoteResourcesManagerListener {

    /**
     * Null until onCreateView, which is why the update callback checks it before filling the rows.
     */
    private MenuDrawer menuDrawer;
    /**
     * Set only by setUp; isDrawerOpen and closeDrawer test it for null, so they are harmless
     * before setUp.
     */
    private DrawerLayout mDrawerLayout;
    /**
     * The drawer child that the DrawerLayout slides in and out; isDrawerOpen and closeDrawer pass
     * it to name the drawer.
     */
    private View mFragmentContainerView;
    private ActionBarDrawerToggle mDrawerToggle;
    private MenuDrawer.OnActionClickListener actionClickListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException at attach time if the activity lacks the listener,
        // rather than failing later on the first click.
        actionClickListener = (MenuDrawer.OnActionClickListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The toggle handles the toolbar's home button.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        menuDrawer = (MenuDrawer) v.findViewById(R.id.ac_menu_drawer);
        menuDrawer.setActionClickListener(actionClickListener);
        MainMenuResourceManager resource = MainMenuResourceManager.instance(getActivity());
        // Fills the rows from what the resource holds now; later changes arrive through
        // onUpdateCompleted.
        menuDrawer.setResources(resource);
        // Paired with removeListener in onDestroyView, so updates stop once the drawer's view is
        // gone.
        resource.addListener(this);
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        MainMenuResourceManager.instance(getActivity()).removeListener(this);
    }

    /**
     * Binds the drawer to its DrawerLayout and to the activity's toolbar.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // As a drawer listener, the toggle turns the toolbar icon as the drawer slides.
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        // Posted so that syncState runs on a later pass of the UI loop, after the layout has
        // settled its open or closed state, so the icon matches it.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });
    }

    public boolean isDrawerOpen() {
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    public void closeDrawer() {
        if (mDrawerLayout != null) mDrawerLayout.closeDrawer(mFragmentContainerView);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle gets the item first and consumes the home button; any other item falls
        // through to the default handling.
        return (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) || super.onOptionsItemSelected(item);
    }

    /**
     * The resource may be updated on a worker thread: the rows are rebuilt on the UI thread.
     */
    @Override
    public void onUpdateCompleted(final RemoteResourcesManager manager) {
        // Null once the fragment is detached; the update is then dropped.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The cast holds because this listener is registered only with
                    // MainMenuResourceManager.
                    if (menuDrawer != null) menuDrawer.setResources((MainMenuResourceManager) manager);
                }
            });
        }
    }
}
