/*
 * Keeps an optional empty view's visibility in step with the adapter's item count: VISIBLE at zero
 * items, GONE otherwise. A data observer rechecks the count whenever the adapter reports a full
 * change, an insertion or a removal. setAdapter moves that observer from the old adapter to the
 * new one.
 */
package com.zaldevel.myday.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * A RecyclerView that shows an empty view while its adapter has no items and hides it once the
 * adapter has some. It follows the adapter's change notifications.
 */
public class EmptyRecyclerView extends RecyclerView {

    private View emptyView;

    /**
     * Item changes and moves are not overridden, because they leave the item count as it was.
     */
    private final AdapterDataObserver observer = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            updateEmptyView();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            updateEmptyView();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            updateEmptyView();
        }
    };

    public EmptyRecyclerView(Context context) {
        super(context);
    }

    public EmptyRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public EmptyRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        Adapter oldAdapter = getAdapter();
        if (oldAdapter != null) {
            // Unregistering first means a replaced adapter no longer toggles this view's empty
            // view.
            oldAdapter.unregisterAdapterDataObserver(observer);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(observer);
        }
        updateEmptyView();
    }

    /**
     * The view takes effect at once, so it may be set before or after the adapter.
     */
    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
        updateEmptyView();
    }

    private void updateEmptyView() {
        // Until both an empty view and an adapter are set this does nothing, so with a null
        // adapter the empty view keeps its last visibility.
        if (emptyView != null && getAdapter() != null) {
            emptyView.setVisibility(getAdapter().getItemCount() == 0 ? VISIBLE : GONE);
        }
    }
}
