/*
 * Provides a base list fragment that loads its content through a loader and adds an action-bar
 * search field, a sort popup and an analysis action on top of a recycler view. onCreate picks the
 * content URI, restores title, URI, parent state and filter text from saved state and then from
 * arguments, and reads the stored sort column and direction from default shared preferences.
 * onActivityCreated then enables the options menu, refreshes the title and starts the content
 * loader. Search edits and sort choices both update shared fields (mFilterText, mSortColumnIndex,
 * mAscendantOrder) and restart that same loader, whose callbacks are left to subclasses. Back
 * presses and external navigation controls go through the CrossFragmentInterface methods to a
 * ChangeFragmentListener or to the recycler view.
 */
package com.evlevan.crossdj.fragments.generic;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evlevan.common.fragments.RecyclerViewFragment;
import com.evlevan.common.objects.LocalQueryMediaInfo;
import com.evlevan.common.widgets.ContextMenuReyclerView;
import com.evlevan.crossdj.AnalysisActivity;
import com.evlevan.crossdj.CrossFragmentInterface;
import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdj.InAppBillingManager;
import com.evlevan.crossdj.drawable.ArrowPopupDrawable;
import com.evlevan.mvlib.R;

/**
 * D is the type of data the content loader delivers; the LoaderCallbacks methods are not defined
 * here, so each concrete subclass creates the loader and consumes its results.
 */
public abstract class AbstractSongsFragment<D> extends RecyclerViewFragment implements
        LoaderManager.LoaderCallbacks<D>, CrossFragmentInterface {
    /**
     * Bundle keys read by retriveInfoFromBundle and written by onSaveInstanceState, so the same
     * names serve both fragment arguments and saved state; the title uses the literal key
     * "titleName" instead.
     */
    public static final String QUERY = "search_query";
    public static final String CONTENT_URI_KEY = "content_uri";
    public static final String PARENT_SAVED_STATE_KEY = "parent_saved_state";
    public static final String PARENT_CONTENT_URI_KEY = "parent_content_uri";
    public static final String PARENT_CLASS_NAME = "parent_class_name";
    protected ChangeFragmentListener mChangeFragmentListener;
    protected String mParentClassName;
    /**
     * Saved state of the fragment that opened this one; together with mParentClassName it lets
     * performBackOperation rebuild that parent.
     */
    protected Fragment.SavedState mParentSavedState;
    protected String mTitle = "";
    protected String mSubtitle = "";
    protected boolean mHasAnalysisOptions = true;
    protected boolean mHasSortOrderOptions = true;
    protected boolean mHasSearchOptions = true;
    /**
     * Filled lazily from getSortColumns; mSortColumnIndex indexes into it and is reset to 0 in
     * onCreateOptionsMenu when out of range, e.g. a stored index of 6 with only 4 columns.
     */
    protected SortColumnItem[] mSortColumns = null;
    protected int mSortColumnIndex = 0;
    protected boolean mAscendantOrder = true;
    protected Dialog mSortPopupDialog;
    /**
     * Replaced in onCreate by getDefaultContentUri, then by any URI found in saved state or
     * arguments.
     */
    protected Uri mContentUri = CrossMediaStore.Collection.CONTENT_URI;
    /**
     * Null or empty means no filter; the restarted loader reads the value current at restart time.
     */
    protected String mFilterText = null;
    protected SearchView mSearchView;
    /**
     * Attached in onRecyclerViewCreated and detached in onDestroyView.
     */
    private RecyclerScrollListener mRecyclerScrollListener = new RecyclerScrollListener();
    /**
     * Change and submit share one path, so typing and pressing search behave the same.
     */
    protected SearchView.OnQueryTextListener mOnQueryTextListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String newText) {
            return manageTextChange(newText);
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            return manageTextChange(query);
        }
    };


    /**
     * Returns true only when the filter actually changed and the loader was restarted. Example:
     * mFilterText "ab" and newText "abc" restarts the loader; mFilterText null and newText "" does
     * nothing.
     */
    private boolean manageTextChange(String newText) {
        boolean managed = false;
        // Does nothing and returns false while the fragment is not attached to an activity.
        if (getActivity() != null) {

            // TextUtils.equals treats null and "" as different, so this flag stops a restart when
            // both are merely empty.
            boolean noQuery = TextUtils.isEmpty(mFilterText) && TextUtils.isEmpty(newText);

            // Called when the action bar search text has changed.  Update
            // the search filter, and restart the loader to do a new query
            // with this filter.
            // Don't do anything if the filter has not changed.
            if (!TextUtils.equals(newText, mFilterText) && !noQuery) {
                mFilterText = newText;
                getLoaderManager().restartLoader(R.id.loader_content, null, this);
                managed = true;
            }
        }
        return managed;
    }

    public void setChangeFragmentListener(ChangeFragmentListener listener) {
        this.mChangeFragmentListener = listener;
    }

    @Override
    public void onDestroyView() {
        // The scroll listener is removed before super tears down the view, so the forwarding hook
        // is not called on a view being destroyed.
        RecyclerView recyclerView = getRecyclerView();
        recyclerView.setOnScrollListener(null);
        super.onDestroyView();
        // Unhooks the listener so the old SearchView no longer calls into this fragment; an open
        // sort popup is dismissed so it does not remain on screen without its anchor.
        if (mSearchView != null) {
            mSearchView.setOnQueryTextListener(null);
        }
        if (mSortPopupDialog != null && mSortPopupDialog.isShowing())
            mSortPopupDialog.dismiss();
    }


    /**
     * Empty hook called by RecyclerScrollListener on every scroll state change; subclasses may
     * override it.
     */
    protected void onRecyclerViewScrollStateChanged(RecyclerView recyclerView, int scrolState) {

    }

    /**
     * @param hasAnalysisOptions true if you want to activate the option to analyse the currently
     *                           displayed tracks.
     */
    protected void setHasAnalysisOptions(boolean hasAnalysisOptions) {
        mHasAnalysisOptions = hasAnalysisOptions;
    }

    /**
     * @param hasSortOrderOptions true if you want to allow sorting with preferred DB column
     *                            names.
     */
    protected void setHasSortOrderOptions(boolean hasSortOrderOptions) {
        mHasSortOrderOptions = hasSortOrderOptions;
    }

    /**
     * @param hasSearchOptions true if you want to allow full text search in the object contained
     *                         in this fragment.
     */
    protected void setHasSearchOptions(boolean hasSearchOptions) {
        mHasSearchOptions = hasSearchOptions;
    }

    protected abstract String getSortColumnIndexPrefName();

    protected abstract String getSortOrientationPrefName();

    protected abstract int getDefaultSearchHintRes();

    /**
     * Children of this class must return a list of columns usable by the sort items used here.
     * <br/>
     * <br/>
     * This method is important to provide a sortable version of this fragment extending the
     * base capabilities of {@link AbstractSongsFragment}.
     *
     * @return the array of columns per each SortColumnItem you want to allow the user to sort your
     * items with.
     */
    protected abstract SortColumnItem[] getSortColumns();

    protected abstract Uri getDefaultContentUri();

    protected abstract View createMainView(LayoutInflater inflater, ViewGroup container);

    /**
     * Builds a new dialog on each call unless one is already showing, so repeated taps on the sort
     * button while it is open do nothing.
     */
    private void displaySortOrderPopupWindow(View anchor) {
        if (mSortPopupDialog == null || !mSortPopupDialog.isShowing()) {
            /*
             * menu_sort_view : Root popup view.
             * sortChoice     : Sort list view.
             */
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);

            View layoutRootSort = inflater.inflate(com.evlevan.crossdjfree.R.layout.menu_sort_view,
                    (ViewGroup) getView(), false);
            ListView listviewSortChoice = (ListView) layoutRootSort
                    .findViewById(com.evlevan.crossdjfree.R.id.sortChoice);

            int colorSelected;

            // Support themes
            TypedArray tArray = getActivity().obtainStyledAttributes(new int[]{R.attr.colorPrimary});
            // If the theme lacks colorPrimary, the default is white, the same as unselected rows.
            colorSelected = tArray.getColor(0, Color.WHITE);
            tArray.recycle();

            // Rows show toString of each SortColumnItem; the current column is tinted and gets an
            // up arrow for ascending or a down arrow for descending. Other rows get their text
            // reset by super.getView, so recycled rows lose an old arrow.
            final ArrayAdapter<SortColumnItem> sortAdapter = new ArrayAdapter<SortColumnItem>(getActivity(),
                    com.evlevan.crossdjfree.R.layout.centered_list, com.evlevan.crossdjfree.R.id.itemName,
                    mSortColumns) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    ViewGroup item = (ViewGroup) super.getView(position, convertView, parent);
                    // Relies on the centered_list row being a ViewGroup whose first child is the
                    // text view.
                    TextView itemText = (TextView) item.getChildAt(0);
                    if (position == mSortColumnIndex) {
                        itemText.setTextColor(colorSelected);
                        itemText.setText(mSortColumns[position] + (mAscendantOrder ? " \u2191" : " \u2193"));
                    } else {
                        itemText.setTextColor(Color.WHITE);
                    }
                    return item;
                }
            };
            listviewSortChoice.setAdapter(sortAdapter);

            // If there are lots of sorts items we have to put a maxHeight on the popup.
            ViewGroup.LayoutParams sortChoiceParams = listviewSortChoice.getLayoutParams();
            int height = getActivity().getResources()
                    .getDimensionPixelSize(com.evlevan.crossdjfree.R.dimen.sort_order_popup_size);

            // Only lists with five or more entries get a fixed height; shorter lists keep the
            // inflated height.
            if (mSortColumns.length >= 5) {
                sortChoiceParams.height = height;
            }

            mSortPopupDialog = new Dialog(getActivity(),
                    com.evlevan.crossdjfree.R.style.CrossDJDialog_SortPopup);
            mSortPopupDialog.setContentView(layoutRootSort);

            View parent = (View) anchor.getParent();

            // The arrow offset is limited by the space left between the anchor center and the
            // right edge of its parent.
            int fixOff = getResources()
                    .getDimensionPixelSize(com.evlevan.crossdjfree.R.dimen.sort_order_popup_x_offset);
            // Example: parent width 1080, anchor right 1000 and width 100 give a center at 950 and
            // 130 pixels of room; with a 200-pixel resource offset, fixOff becomes 130.
            int anchorRightOffset = parent.getWidth() - (anchor.getRight() - anchor.getWidth() / 2);
            fixOff = anchorRightOffset < fixOff ? anchorRightOffset : fixOff;

            // The popup width equals the same dimension used as the list height, so the arrow sits
            // fixOff pixels from the popup's right edge.
            Drawable popupSortBg = getPopupBackground(height - fixOff);
            layoutRootSort.setBackground(popupSortBg);

            // Top|start gravity makes lp.x and lp.y absolute offsets from the window's top-left
            // corner.
            mSortPopupDialog.getWindow().setGravity(Gravity.TOP | Gravity.START);
            mSortPopupDialog.setCanceledOnTouchOutside(true);
            listviewSortChoice.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Tapping the current column flips the direction; tapping another column
                    // selects it and keeps the current direction.
                    if (position == mSortColumnIndex) {
                        mAscendantOrder = !mAscendantOrder;
                    } else {
                        mSortColumnIndex = position;
                    }

                    // Direction is persisted as "ASC" or "DESC"; onCreate treats any value other
                    // than "ASC" as descending.
                    saveOrientationOrder(mAscendantOrder ? "ASC" : "DESC");
                    saveSortColumnIndex(mSortColumnIndex);
                    // Invalidating the menu reruns onCreateOptionsMenu so the sort button label
                    // shows the new column and arrow.
                    getActivity().invalidateOptionsMenu();

                    getLoaderManager().restartLoader(R.id.loader_content, null, AbstractSongsFragment.this);
                    sortAdapter.notifyDataSetChanged();
                    // Don't close dialog yet
                }
            });

            WindowManager.LayoutParams lp = mSortPopupDialog.getWindow().getAttributes();

            // Place the popup below the anchor, with the arrow pointing at the anchor center.
            lp.y = (int) (anchor.getY() + anchor.getHeight());
            // The left edge is the anchor center minus (width - fixOff), which puts the arrow on
            // the anchor center. Example: width 600, fixOff 130 and anchor center 950 give x =
            // 480, and the arrow lands at 480 + 470 = 950.
            lp.x = (int) (parent.getX() + anchor.getLeft() + anchor.getWidth() / 2 - (height - fixOff));
            lp.width = height;
            lp.format = PixelFormat.TRANSLUCENT;

            lp.windowAnimations = android.R.style.Animation_Dialog;
            mSortPopupDialog.show();

        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Sort column and direction are not stored here because they live in shared preferences.
        super.onSaveInstanceState(outState);

        outState.putParcelable(CONTENT_URI_KEY, mContentUri);
        outState.putString("titleName", mTitle);

        // Parent data is written only as a complete pair, matching the condition
        // performBackOperation needs.
        if (!TextUtils.isEmpty(mParentClassName) && mParentSavedState != null) {
            outState.putString(PARENT_CLASS_NAME, mParentClassName);
            outState.putParcelable(PARENT_SAVED_STATE_KEY, mParentSavedState);
        }

        // An empty filter is not written, so restoring leaves mFilterText at its earlier value.
        if (!TextUtils.isEmpty(mFilterText)) {
            outState.putString(QUERY, mFilterText);
        }


    }

    protected ActionBar getActionBar() {
        // The cast requires the host activity to be an ActionBarActivity.
        return ((ActionBarActivity) getActivity()).getSupportActionBar();
    }

    protected void onActionBarTitleChanged() {
        // When a listener is set, it decides whether to refresh the title; otherwise the fragment
        // writes to the action bar directly.
        if (getActivity() != null) {
            if (mChangeFragmentListener != null) {
                mChangeFragmentListener.refreshTitleIfNeeded(this);
            } else {
                generateTitleAndSubtitle(getActionBar());
            }
        }

    }

    /**
     * Declared final so subclasses change the title by setting mTitle and mSubtitle and calling
     * onActionBarTitleChanged.
     */
    @Override
    public final void generateTitleAndSubtitle(ActionBar actionBar) {
        actionBar.setTitle(mTitle);
        actionBar.setSubtitle(mSubtitle);
    }

    /**
     * arrowCenterX is the arrow's horizontal position measured from the popup's left edge.
     */
    protected Drawable getPopupBackground(int arrowCenterX) {
        ArrowPopupDrawable popupSortBg = new ArrowPopupDrawable();
        popupSortBg.setArrowGravity(Gravity.TOP);
        int arrowHeight = getResources().getDimensionPixelSize(com.evlevan.crossdjfree.R.dimen.popup_arrow_size);
        popupSortBg.setArrowHeight(arrowHeight);
        popupSortBg.setArrowCenter(arrowCenterX);
        popupSortBg.setRoundedCorners(getResources()
                .getDimensionPixelSize(com.evlevan.crossdjfree.R.dimen.popup_rounded_corners));
        popupSortBg.setBackgroundColor(getActivity().getResources().getColor(R.color.background_material_dark));
        return popupSortBg;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Must run before the menu is built; otherwise onCreateOptionsMenu is never called for
        // this fragment.
        setHasOptionsMenu(true);

        onActionBarTitleChanged();

        // initLoader reuses an existing loader with this id, for example after a configuration
        // change, while search and sort use restartLoader to force a new query.
        getLoaderManager().initLoader(R.id.loader_content, null, this);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (mHasSearchOptions) {
            inflater.inflate(com.evlevan.crossdjfree.R.menu.search_menu, menu);
            mSearchView = (SearchView) menu.findItem(com.evlevan.crossdjfree.R.id.action_search).getActionView();
            mSearchView.setQueryHint(getString(getDefaultSearchHintRes()));
            // A restored filter reopens the search field with its text without submitting. The
            // listener is attached afterwards, so restoring the text does not reach
            // manageTextChange or restart the loader.
            if (!TextUtils.isEmpty(mFilterText)) {
                menu.findItem(com.evlevan.crossdjfree.R.id.action_search).expandActionView();
                mSearchView.setQuery(mFilterText, false);
            }
            mSearchView.setOnQueryTextListener(mOnQueryTextListener);
        }

        if (mHasSortOrderOptions) {
            // Retried here in case onCreate got no columns; if there are still none, returning
            // also skips the analysis menu item.
            if (mSortColumns == null) {
                mSortColumns = getSortColumns();
            }
            if (mSortColumns == null) {
                Log.e("CrossDJ", "Cannot have sortOrderOptions without sort columns !");
                return;
            }
            if (mSortColumnIndex >= mSortColumns.length) {
                mSortColumnIndex = 0;
            }
            inflater.inflate(com.evlevan.crossdjfree.R.menu.sort_order_menu, menu);


            MenuItem menuItemSort = menu.findItem(com.evlevan.crossdjfree.R.id.sort_item);
            TextView sortButton = (TextView) menuItemSort.getActionView();
            // The button label shows the current column's display name with the direction arrow;
            // tapping the button opens the sort popup anchored on it.
            final SortColumnItem currentSort = mSortColumns[mSortColumnIndex];
            sortButton.setText(currentSort.columnPresentableName + (mAscendantOrder ? " \u2191" : " \u2193"));
            sortButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    displaySortOrderPopupWindow(v);
                }
            });
        }
        if (mHasAnalysisOptions) {
            inflater.inflate(com.evlevan.crossdjfree.R.menu.analysis_action_menu, menu);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean actionHandled;
        // The analysis item is handled only when analysis options are enabled; otherwise it falls
        // through to super.
        if (item.getItemId() == com.evlevan.crossdjfree.R.id.action_analysis && mHasAnalysisOptions) {
            Intent intent = new Intent(getActivity(), AnalysisActivity.class);
            LocalQueryMediaInfo queryMediaInfo = computeAnalysisQuery();
            // The extra is whatever computeAnalysisQuery returns, which is null in this class.
            intent.putExtra("analysis_info_key", queryMediaInfo);
            startActivity(intent);
            actionHandled = true;
        } else {
            actionHandled = super.onOptionsItemSelected(item);
        }
        return actionHandled;
    }

    /**
     * Overridable hook that supplies the query described to AnalysisActivity.
     */
    protected LocalQueryMediaInfo computeAnalysisQuery() {
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    protected void saveOrientationOrder(String order) {
        // An empty preference name turns persistence off; commit writes synchronously before the
        // loader restarts.
        if (!TextUtils.isEmpty(getSortOrientationPrefName())) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            SharedPreferences.Editor editOr = prefs.edit();
            editOr.putString(getSortOrientationPrefName(), order);
            editOr.commit();
        }
    }

    protected void saveSortColumnIndex(int value) {
        if (!TextUtils.isEmpty(getSortColumnIndexPrefName())) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            SharedPreferences.Editor editIn = prefs.edit();
            editIn.putInt(getSortColumnIndexPrefName(), value);
            editIn.commit();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The default URI is applied first so saved state or arguments can replace it.
        mContentUri = getDefaultContentUri();

        // Arguments are applied after saved state, so a key present in both takes the argument
        // value. Example: saved QUERY "rock" and argument QUERY "jazz" give "jazz"; without an
        // argument QUERY, "rock" stays.
        if (savedInstanceState != null) {
            retriveInfoFromBundle(savedInstanceState);
        }

        Bundle args;
        if ((args = getArguments()) != null) {
            retriveInfoFromBundle(args);
        }

        if (mSortColumns == null) {
            mSortColumns = getSortColumns();
        }

        // With no stored value, the index defaults to 0 and the direction to ascending.
        if (!TextUtils.isEmpty(getSortColumnIndexPrefName())) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            mSortColumnIndex = prefs.getInt(getSortColumnIndexPrefName(), 0);
        }

        if (!TextUtils.isEmpty(getSortOrientationPrefName())) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            mAscendantOrder = TextUtils.equals("ASC", prefs.getString(
                    getSortOrientationPrefName(), "ASC"));
        }
    }

    /**
     * Only keys that are present are copied, so missing keys keep their earlier values.
     */
    private void retriveInfoFromBundle(Bundle args) {
        if (args.containsKey("titleName")) {
            mTitle = args.getString("titleName");
        }
        if (args.containsKey(CONTENT_URI_KEY)) {
            mContentUri = args.getParcelable(CONTENT_URI_KEY);
        }
        if (args.containsKey(PARENT_SAVED_STATE_KEY)) {
            mParentSavedState = args.getParcelable(PARENT_SAVED_STATE_KEY);
        }
        if (args.containsKey(PARENT_CLASS_NAME)) {
            mParentClassName = args.getString(PARENT_CLASS_NAME);
        }
        if (args.containsKey(QUERY)) {
            mFilterText = args.getString(QUERY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = createMainView(inflater, container);

        // addAdViewToRootView is an empty hook in this class, so nothing is added unless a
        // subclass overrides it.
        if (InAppBillingManager.shouldDisplayAds()) {
            addAdViewToRootView(rootView);
        }
        return rootView;
    }

    protected void addAdViewToRootView(View rootView) {

    }

    @Override
    public boolean performBackOperation() {
        boolean consume = false;
        if (mParentSavedState != null
                && mChangeFragmentListener != null && !TextUtils.isEmpty(mParentClassName)) {
            Fragment newinstance = Fragment.instantiate(getActivity(), mParentClassName);
            mChangeFragmentListener.onNeedToChangeFragment(this, newinstance, mParentSavedState);
            consume = true;
        }
        return consume;
    }

    @Override
    public int getFirstVisibleIndex() {
        // The first visible index reported here is always 0, whatever the scroll position.
        return 0;
    }

    @Override
    public void performLoadInDeck(int value) {
        if (getRecyclerView() != null) {
            RecyclerView.LayoutManager layoutManager = getRecyclerView().getLayoutManager();
            if (layoutManager != null) {
                View focusedChild = layoutManager.getFocusedChild();
                if (focusedChild != null) {
                    onRecyclerItemClick(getRecyclerView().getChildViewHolder(focusedChild), layoutManager.getPosition(focusedChild), focusedChild);
                }
            }

        }
    }

    @Override
    public void performSelection(int value) {
        if (getRecyclerView() != null) {
            RecyclerView.LayoutManager layoutManager = getRecyclerView().getLayoutManager();
            if (layoutManager != null) {
                View focusedChild = layoutManager.getFocusedChild();
                if (focusedChild != null) {
                    onRecyclerItemClick(getRecyclerView().getChildViewHolder(focusedChild), layoutManager.getPosition(focusedChild), focusedChild);
                }
            }

        }
    }

    @Override
    public void performNavigation(int value) {
        // Zero is ignored; a positive value calls moveControlledSelection(true), a negative one
        // false. Only a ContextMenuReyclerView supports this kind of movement.
        if (isAdded() && value != 0) {
            RecyclerView recyclerView = getRecyclerView();
            if (recyclerView instanceof ContextMenuReyclerView) {
                ((ContextMenuReyclerView) recyclerView).moveControlledSelection(value > 0);
            }
        }
    }

    /**
     * columnDBName names the column to sort by; toString returns columnPresentableName, which is
     * what the ArrayAdapter rows and the sort button show.
     */
    public static class SortColumnItem {
        public String columnDBName;
        public String columnPresentableName;

        @Override
        public String toString() {
            return columnPresentableName;
        }
    }

    /**
     * Implemented by the host to swap fragments on back navigation and to decide how the
     * action-bar title is refreshed.
     */
    public interface ChangeFragmentListener {
        void onNeedToChangeFragment(Fragment currentFragment, Fragment newFragment, Fragment.SavedState currentSavedState);

        void refreshTitleIfNeeded(AbstractSongsFragment<?> currentFragment);
    }

    @Override
    protected void onRecyclerViewCreated(RecyclerView recyclerView) {
        super.onRecyclerViewCreated(recyclerView);
        // A vertical linear layout is installed on every recycler view, and the scroll listener is
        // attached here and removed in onDestroyView.
        final RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setOnScrollListener(mRecyclerScrollListener);

    }

    /**
     * Forwards scroll state changes to the overridable onRecyclerViewScrollStateChanged hook.
     */
    private class RecyclerScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            onRecyclerViewScrollStateChanged(recyclerView, newState);
        }
    }
}
