/*
 * Keeps an adapter attached to the fragment's RecyclerView across view re-creation. The adapter
 * may be set before or after the view exists, and whichever comes second attaches it. Row clicks
 * travel from the holder to the listener this fragment installs on the adapter, and on to
 * onRecyclerItemClick. Showing and hiding only changes the list's visibility, with an optional
 * fade.
 */
package com.evlevan.common.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.evlevan.common.adapters.RecyclerViewAdapter;
import com.evlevan.mvlib.R;

/**
 * Fragment around a RecyclerView. Its view (made by the subclass) holds the list as
 * R.id.recycler_view and an empty view as android.R.id.empty; a row click reaches
 * onRecyclerItemClick.
 */
public abstract class RecyclerViewFragment extends Fragment {

    protected RecyclerViewAdapter mAdapter;
    protected View mEmptyView;
    private RecyclerView mRecyclerView;

    /**
     * One listener per fragment, set on every adapter passed in, so clicks always follow the
     * current adapter.
     */
    private final RecyclerViewAdapter.OnItemClickListener mOnItemClickListener = new RecyclerViewAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(RecyclerView.ViewHolder viewHolder, int adapterPosition, View view) {
            onRecyclerItemClick(viewHolder, adapterPosition, view);
        }
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        mEmptyView = view.findViewById(android.R.id.empty);
        // The view is new, so a kept adapter is attached again
        if (mAdapter != null)
            mRecyclerView.setAdapter(mAdapter);
        // Called after any kept adapter is attached.
        onRecyclerViewCreated(mRecyclerView);
    }

    @Override
    public void onDestroyView() {
        // Releases the views so the fragment does not hold the old hierarchy; the methods below do
        // nothing until the view is created again.
        mRecyclerView = null;
        mEmptyView = null;
        super.onDestroyView();
    }

    protected void onRecyclerViewCreated(RecyclerView recyclerView) {
    }

    protected void onRecyclerItemClick(RecyclerView.ViewHolder vh, int adapterPosition, View v) {
    }

    public RecyclerView getRecyclerView() {
        return mRecyclerView;
    }

    public RecyclerViewAdapter getRecyclerViewAdapter() {
        return mAdapter;
    }

    /** Shows the adapter's rows in the list */
    public void setRecyclerAdapter(RecyclerViewAdapter adapter) {
        mAdapter = adapter;
        // Replaces any listener the adapter already had.
        adapter.setOnItemClickListener(mOnItemClickListener);
        if (mRecyclerView != null)
            mRecyclerView.setAdapter(adapter);
        // Does nothing while there is no view, so the layout then decides the list's visibility.
        setRecyclerViewShown(true);
    }

    public void manageEmptyView(boolean isEmpty) {
        if (mEmptyView != null)
            mEmptyView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
    }

    /** Shows or hides the list, fading */
    public void setRecyclerViewShown(boolean shown) {
        // Animates only on an actual change; INVISIBLE and GONE both count as hidden.
        if (mRecyclerView != null && shown != (mRecyclerView.getVisibility() == View.VISIBLE)) {
            mRecyclerView.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                    shown ? android.R.anim.fade_in : android.R.anim.fade_out));
            setRecyclerViewShownNoAnimation(shown);
        }
    }

    public void setRecyclerViewShownNoAnimation(boolean shown) {
        if (mRecyclerView != null)
            mRecyclerView.setVisibility(shown ? View.VISIBLE : View.INVISIBLE);
    }
}
