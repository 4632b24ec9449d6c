/*
 * Turns ItemTouchHelper gestures into calls on an ItemTouchHelperAdapter. Vertical drags report
 * source and target positions to onItemMove, and horizontal swipes report the swiped position to
 * onItemDismiss.
 */
package com.zaldevel.myday.adapter.itemTouchHelper;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

/**
 * Passes the list's touch gestures to its adapter: a long-press drag up or down moves an item
 * (only where the adapter allows dragging), a swipe left or right dismisses it.
 */
public class MyItemTouchHelperCallback extends ItemTouchHelper.Callback {

    private final ItemTouchHelperAdapter mAdapter;

    public MyItemTouchHelperCallback(ItemTouchHelperAdapter adapter) {
        mAdapter = adapter;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return mAdapter.isLongPressDragEnabled();
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return true;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // The adapter is asked on every gesture, so switching its drag off also clears the drag
        // directions and no drag can start.
        int dragFlags = mAdapter.isLongPressDragEnabled() ? ItemTouchHelper.UP | ItemTouchHelper.DOWN : 0;
        int swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // Returning true tells ItemTouchHelper the move happened, so the adapter is expected to
        // reorder its data and notify the move itself.
        mAdapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        mAdapter.onItemDismiss(viewHolder.getAdapterPosition());
    }
}
