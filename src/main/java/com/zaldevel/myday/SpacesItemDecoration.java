/*
 * Spaces RecyclerView items by returning the same fixed pixel offsets for every item, whatever its
 * position. The values are set once in the constructor and never change.
 */
package com.zaldevel.myday;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Puts fixed space around each item of a list: the same on the left and right, and its own
 * amounts above and below.
 */
public class SpacesItemDecoration extends RecyclerView.ItemDecoration {

    private final int sides;
    private final int top;
    private final int bottom;

    /**
     * The same space on all four sides of each item.
     */
    public SpacesItemDecoration(int space) {
        this(space, space, space);
    }

    public SpacesItemDecoration(int sides, int top, int bottom) {
        this.sides = sides;
        this.top = top;
        this.bottom = bottom;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Each item gets these offsets on its own, so the gap between two stacked items is bottom
        // plus top; for example, 8 and 8 give 16.
        outRect.left = sides;
        outRect.right = sides;
        outRect.top = top;
        outRect.bottom = bottom;
    }
}
