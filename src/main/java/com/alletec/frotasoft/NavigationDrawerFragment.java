package com.alletec.frotasoft;

import android.app.Activity;
import android.app.Fragment;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment used for managing interactions for and presentation of a navigation
 * drawer.
 */
public class NavigationDrawerFragment extends Fragment implements
        OnItemSelectedListener {

    /**
     * A pointer to the current callbacks instance (the Activity).
     */
    private OnItemSelectedListener callbacks;
    /**
     * Null until setUp runs, so setUp must come before onConfigurationChanged and before any use
     * of getDrawerToggle.
     */
    private ActionBarDrawerToggle drawerToggle;

    /**
     * Both stay null until setUp. isDrawerOpen and selectItem check for null, but closeDrawer does
     * not, so it needs setUp first.
     */
    private DrawerLayout drawerLayout;
    private View drawerContainer;

    /**
     * Stored as "navigation_drawer_learned". Once it is true, setUp stops opening the drawer by
     * itself.
     */
    private boolean learned;

    /**
     * Indicates whether the fragment state has been restored
     */
    private boolean restored;

    /**
     * The current selected item position after user select one of the drawer
     * items
     */
    private int selectedPosition = 0;

    /**
     * Static, so every instance shares it. It holds the list from whichever view was created last.
     */
    public static RecyclerView recyclerView;

    /**
     * Return drawerToggle
     */
    public ActionBarDrawerToggle getDrawerToggle() {
        return drawerToggle;
    }

    /**
     * List order sets the positions given to onItemSelected: 0 home, 1 routes, 2 reports, 3
     * immobilize, 4 exit. Each call builds a new list.
     */
    public List<DrawerItem> getMenuItems() {
        List<DrawerItem> items = new ArrayList<DrawerItem>();

        items.add(new DrawerItem(getResources().getString(
                R.string.title_activity_home), getResources().getDrawable(
                R.drawable.tracking)));
        items.add(new DrawerItem(getResources().getString(
                R.string.title_activity_routes), getResources().getDrawable(
                R.drawable.routes)));
        items.add(new DrawerItem(getResources().getString(
                R.string.title_activity_reports_main), getResources()
                .getDrawable(R.drawable.report)));
        items.add(new DrawerItem(getResources().getString(
                R.string.title_activity_immobilize), getResources()
                .getDrawable(R.drawable.imob)));
        items.add(new DrawerItem(
                getResources().getString(R.string.exittitle), getResources()
                .getDrawable(R.drawable.ic_action_back)));

        return items;
    }

    /**
     * Returns true if navigation drawer is visible
     */
    public boolean isDrawerOpen() {
        // False before setUp has supplied a layout.
        return drawerLayout != null
                && drawerLayout.isDrawerOpen(drawerContainer);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement OnItemSelectedListener, or attaching fails with a
        // ClassCastException.
        try {
            callbacks = (OnItemSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(
                    "Activity must implement OnItemSelectedListener.");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // notify drawerToggle that configuration has changed
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // if user has already learned about navigation drawer, then set
        // learned true
        learned = PreferenceManager.getDefaultSharedPreferences(
                getActivity()).getBoolean("navigation_drawer_learned", false);

        // Keeps the saved position and marks the restore, so setUp will not force the drawer open
        // again.
        if (savedInstanceState != null) {
            // if the activity has been restored, then get the selected position
            // of navigation drawer
            selectedPosition = savedInstanceState
                    .getInt("selected_navigation_drawer_position");
            // also set restored true to mark that the state had been restored
            restored = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        View v = inflater.inflate(R.layout.fragment_navigation_drawer, container,
                false);

        recyclerView = (RecyclerView) v.findViewById(R.id.drawerList);

        LinearLayoutManager layoutManager = new LinearLayoutManager(
                getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        recyclerView.setLayoutManager(layoutManager);

        // Valid because the adapter always holds the same five items.
        recyclerView.setHasFixedSize(true);

        // add divider after each item
        recyclerView.addItemDecoration(new DividerItemDecoration(getResources()));

        List<DrawerItem> items = getMenuItems();

        DrawerAdapter adapter = new DrawerAdapter(items);

        // Adapter clicks come back through onItemSelected into selectItem.
        adapter.setOnItemSelectedListener(this);

        recyclerView.setAdapter(adapter);

        // The adapter must be set first, because selectItem casts getAdapter(). This also tells
        // the activity the position on every view creation (0 on first start). callbacks is
        // already set, since onAttach runs before onCreateView.
        selectItem(selectedPosition);

        // Installed after the adapter, so it plays on the list's first layout.
        runLayoutAnimation();

        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Cleared so nothing reaches a detached activity. selectItem skips the callback while this
        // is null.
        callbacks = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The key must match the one read in onCreate.
        super.onSaveInstanceState(outState);

        // save the state of selected position in navigation drawer

        outState.putInt("selected_navigation_drawer_position",
                selectedPosition);
    }

    /**
     * Run layout animation while each item taking charge separate animation
     * from others.
     */
    public void runLayoutAnimation() {
        if (recyclerView != null) {
            AnimationSet set = new AnimationSet(true);

            Animation animation = new AlphaAnimation(0.0f, 1.0f);
            animation.setDuration(300);
            set.addAnimation(animation);

            // Each row fades in and slides from one own width to the right into place, over 300
            // ms. A delay of 0.5 starts each row 150 ms (0.5 × 300) after the one before, so the
            // fifth row starts at 600 ms.
            animation = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 1.0f,
                    Animation.RELATIVE_TO_SELF, 0f,
                    Animation.RELATIVE_TO_SELF, 0f,
                    Animation.RELATIVE_TO_SELF, 0f);

            animation.setDuration(300);
            set.addAnimation(animation);

            LayoutAnimationController controller = new LayoutAnimationController(
                    set, 0.5f);

            recyclerView.setLayoutAnimation(controller);
        }
    }

    @Override
    public void onItemSelected(int position) {
        selectItem(position);
    }

    /**
     * Users of this fragment must call this method to set up the navigation
     * drawer interactions.
     */
    public void setUp(int containerView, final DrawerLayout drawerLayout_,
                      Toolbar toolbar) {
        // containerView is a view id looked up in the activity, so the activity's content must be
        // set before setUp.
        drawerContainer = getActivity().findViewById(containerView);

        drawerLayout = drawerLayout_;

        drawerLayout.setStatusBarBackgroundColor(getResources().getColor(
                R.color.myPrimaryDarkColor));

        drawerToggle = new ActionBarDrawerToggle(getActivity(),
                drawerLayout_, toolbar, R.string.drawer_open,
                R.string.drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);

                // The drawer can report events after the fragment is detached, when getActivity()
                // would be null.
                if (!isAdded()) {
                    return;
                }

                // The first real open marks the drawer as learned. apply() writes in the
                // background.
                if (!learned) {
                    learned = true;

                    // set learned to be true if drawer is opened, which means
                    // that user had learned the navigation drawer
                    PreferenceManager
                            .getDefaultSharedPreferences(getActivity()).edit()
                            .putBoolean("navigation_drawer_learned", learned)
                            .apply();

                }


                // invalidate toolbar menu
                getActivity().invalidateOptionsMenu();

            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);

                if (!isAdded()) {
                    return;
                }

                // Refreshes the toolbar menu for the closed state, as the open handler does.
                getActivity().invalidateOptionsMenu();
            }
        };

        // Open the drawer until the user has learned about it, unless the
        // state was restored
        if (!learned && !restored) {
            drawerLayout_.openDrawer(drawerContainer);
        }

        // Defer code dependent on restoration of previous instance state
        drawerLayout_.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.syncState();
            }
        });

        // Without this registration, the open and close overrides above never run.
        drawerLayout_.setDrawerListener(drawerToggle);
    }

    /**
     * Select the navigation drawer item on the given position and sync up to
     * adapter
     */
    private void selectItem(int position) {
        // Stored before notifying, so the next onSaveInstanceState keeps this position.
        selectedPosition = position;

        // Null when called from onCreateView before setUp has run.
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(drawerContainer);
        }

        if (callbacks != null) {
            callbacks.onItemSelected(position);
        }

        // update the selected item in the adapter
        ((DrawerAdapter) recyclerView.getAdapter())
                .setSelectedPosition(position);
    }

    /**
     * Close the drawer
     */
    public void closeDrawer() {
        // No null check: calling this before setUp throws.
        drawerLayout.closeDrawer(drawerContainer);
    }
}
