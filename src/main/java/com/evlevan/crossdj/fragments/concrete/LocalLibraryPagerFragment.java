/*
 * Hosts five library tabs in a ViewPager and forwards each CrossFragmentInterface command (back,
 * navigation, load, selection, title) to the fragment on the shown page. Each creation starts a
 * background update of the collection from the media store and does not wait for it. Tab fragments
 * live in the child fragment manager, so their getParentFragment is this pager, which the lists
 * use to return here.
 */
package com.evlevan.crossdj.fragments.concrete;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evlevan.crossdj.CrossFragmentInterface;
import com.evlevan.crossdj.utils.CollectionUtils;
import com.evlevan.crossdjfree.R;

/**
 * The local library: tabs of songs, artists, albums, genres and playlists. The back key and the
 * controller's commands go to the shown tab. Each opening brings the media store's new tracks
 * into the collection.
 */
public class LocalLibraryPagerFragment extends Fragment implements CrossFragmentInterface {

    /**
     * The titles fix the tab count and must stay in the same order as the cases in getItem.
     */
    private static final int[] PAGE_TITLES = {R.string.songs, R.string.artists, R.string.albums, R.string.genres,
            R.string.playlists};

    private ViewPager mViewPager;
    private FragmentStatePagerAdapter mPagerAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context lets the background update outlive this fragment without holding
        // the activity.
        final Context context = getActivity().getApplicationContext();
        // The update is neither awaited nor cancelled when the fragment goes away.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                CollectionUtils.updateCollectionFromMediaStore(context);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.local_library_pager, container, false);
        mViewPager = (ViewPager) root.findViewById(R.id.local_library_pager);
        // The state adapter keeps a tab's saved state when its page is dropped and re-creates it
        // from that state.
        mPagerAdapter = new FragmentStatePagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0:
                        return new SongsFragment();
                    case 1:
                        return new ArtistsFragment();
                    case 2:
                        return new AlbumsFragment();
                    case 3:
                        return new GenresFragment();
                    // Covers position 4, the last tab.
                    default:
                        return new PlaylistsFragment();
                }
            }

            @Override
            public int getCount() {
                return PAGE_TITLES.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(PAGE_TITLES[position]);
            }
        };
        mViewPager.setAdapter(mPagerAdapter);
        return root;
    }

    public ViewPager getViewPager() {
        return mViewPager;
    }

    public PagerAdapter getPagerAdapter() {
        return mPagerAdapter;
    }

    /** False when the last tab is shown */
    public boolean pageRight() {
        // For example, with 5 tabs and tab 4 shown, 4 + 1 >= 5, so the method returns false and
        // stays put.
        if (mViewPager.getCurrentItem() + 1 >= mPagerAdapter.getCount())
            return false;
        mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
        return true;
    }

    /** False when the first tab is shown */
    public boolean pageLeft() {
        if (mViewPager.getCurrentItem() <= 0)
            return false;
        mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1, true);
        return true;
    }

    /** The shown tab */
    private CrossFragmentInterface getCurrentPage() {
        // For a page already created, instantiateItem returns its existing fragment rather than a
        // new one. Every tab must implement CrossFragmentInterface, and the pager must exist, so
        // the forwards need onCreateView to have run.
        return (CrossFragmentInterface) mPagerAdapter.instantiateItem(mViewPager, mViewPager.getCurrentItem());
    }

    @Override
    public boolean performBackOperation() {
        // Back is consumed only when the shown tab consumes it.
        return getCurrentPage().performBackOperation();
    }

    @Override
    public void performNavigation(int value) {
        getCurrentPage().performNavigation(value);
    }

    @Override
    public void performLoadInDeck(int value) {
        getCurrentPage().performLoadInDeck(value);
    }

    @Override
    public void performSelection(int value) {
        getCurrentPage().performSelection(value);
    }

    @Override
    public int getFirstVisibleIndex() {
        return getCurrentPage().getFirstVisibleIndex();
    }

    @Override
    public void generateTitleAndSubtitle(ActionBar actionBar) {
        getCurrentPage().generateTitleAndSubtitle(actionBar);
    }
}
