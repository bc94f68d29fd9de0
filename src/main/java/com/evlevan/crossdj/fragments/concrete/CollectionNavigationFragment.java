/*
 * Shows the collection's drawer list and keeps its checked item in step with the activity. A tap
 * closes the drawer and asks the activity's callbacks to switch; only an accepted switch moves the
 * stored position and the check. The position survives recreation through saved state. setUp must
 * run once the view exists, since the drawer toggle it creates is needed by onConfigurationChanged
 * and onOptionsItemSelected. markItemOf lets the activity correct the check when it shows a screen
 * reached without the drawer.
 */
package com.evlevan.crossdj.fragments.concrete;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.evlevan.crossdjfree.R;

/**
 * The collection's drawer: local library, folders, SoundCloud, history, my mixes, back to the
 * decks. A tapped item goes to the activity's NavigationDrawerCallbacks.
 */
public class CollectionNavigationFragment extends Fragment {

    public interface NavigationDrawerCallbacks {
        /** True when the item was handled */
        boolean onNavigationDrawerItemSelected(int position);
    }

    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

    private NavigationDrawerCallbacks mCallbacks;
    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerListView;
    private View mFragmentContainerView;
    private int mCurrentSelectedPosition = 0;
    /**
     * When true, the first creation selects the current item, so the activity's callback shows its
     * screen.
     */
    private boolean mCallSelectItemOnActivityCreated = true;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement the callbacks; otherwise the cast throws
        // ClassCastException at attach.
        mCallbacks = (NavigationDrawerCallbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that a tap after detach reaches no old activity; selectItem checks for null.
        mCallbacks = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null)
            mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mDrawerListView = (ListView) inflater.inflate(R.layout.collection_navigation_drawer, container, false);
        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });
        mDrawerListView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_activated_1,
                getResources().getStringArray(R.array.collection_navigation_items)));
        // Re-checks the position restored in onCreate, since the list view is new after
        // recreation.
        mDrawerListView.setItemChecked(mCurrentSelectedPosition, true);
        return mDrawerListView;
    }

    /** When true (the default), the first creation shows the current item */
    public void setCallSelectItemOnActivityCreated(boolean callSelectItem) {
        mCallSelectItemOnActivityCreated = callSelectItem;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        // With saved state the selection is not replayed through the callbacks; it is only
        // re-checked in onCreateView.
        if (mCallSelectItemOnActivityCreated && savedInstanceState == null)
            selectItem(mCurrentSelectedPosition);
    }

    /** Wires the drawer (its layout, and this fragment's view as fragmentId) to the action bar's home button */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
        ActionBar actionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        // Posted rather than called now, so the home indicator is synced after the drawer layout's
        // pending work, such as restoring whether it is open.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });
    }

    /** Marks the item whose screens include a fragment shown without it (by default the local library) */
    public void markItemOf(Fragment shown) {
        // Positions follow the drawer's order: 1 folders, 2 SoundCloud, 3 history, 4 my mixes. Any
        // other fragment keeps the current position. This needs the view to exist, since it checks
        // the list item.
        if (shown instanceof FileExplorerFragment)
            mCurrentSelectedPosition = 1;
        else if (shown instanceof SoundCloudLibraryFragment || shown instanceof SoundCloudWelcomeFragment
                || shown instanceof SoundCloudLoginFragment)
            mCurrentSelectedPosition = 2;
        else if (shown instanceof HistoryFragment)
            mCurrentSelectedPosition = 3;
        else if (shown instanceof MyMixesFragment)
            mCurrentSelectedPosition = 4;
        mDrawerListView.setItemChecked(mCurrentSelectedPosition, true);
    }

    private void selectItem(int position) {
        // Before setUp there is no drawer to close, but the callback still runs.
        if (mDrawerLayout != null)
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        // A rejected item leaves the stored position as it was, so saved state keeps the last
        // accepted screen.
        if (mCallbacks != null && mCallbacks.onNavigationDrawerItemSelected(position)) {
            mCurrentSelectedPosition = position;
            mDrawerListView.setItemChecked(position, true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Uses the toggle made in setUp, so setUp must have run by the first configuration change.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle takes home-button taps to open or close the drawer; other items go on to the
        // superclass.
        return mDrawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }
}
