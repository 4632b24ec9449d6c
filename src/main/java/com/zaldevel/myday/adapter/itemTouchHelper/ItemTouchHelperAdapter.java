/*
 * Lets a list adapter react to item moves, dismissals and long-press dragging.
 */
package com.zaldevel.myday.adapter.itemTouchHelper;

public interface ItemTouchHelperAdapter {

    void onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);

    boolean isLongPressDragEnabled();
}
