/*
 * Item decoration for a RecyclerView that draws the theme's list divider before selected items,
 * reserves room for it, and adds extra padding at the list's edges. shouldDrawDivider makes the
 * choice for both getItemOffsets, which sizes the gap, and onDraw, which paints the divider into
 * that gap. The two must agree, or dividers overlap items or leave empty gaps. Items opt in
 * through SelectableViewHolder, and other holders fall back to selectedByDefault.
 */
package com.mivorio.dev137436.app382221;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

    private Drawable divider;
    private int orientation;
    private int dividerPadding;

    // Extra offset for the first and last items
    private int edgePadding;

    /**
     * Set true in the constructor, which moves the leading edge padding from position 0 to
     * position 1.
     */
    private boolean hasLeadingDivider;
    /**
     * Never assigned here, so it stays false and holders without SelectableViewHolder get no
     * divider.
     */
    private boolean selectedByDefault;

    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();

        // Only HORIZONTAL or VERTICAL is accepted; anything else throws after the divider drawable
        // has already been read.
        if ((orientation != RecyclerView.HORIZONTAL) && (orientation != RecyclerView.VERTICAL)) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        this.hasLeadingDivider = true;
        // Divider padding and edge padding both start at the material_padding dimension.
        this.dividerPadding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        this.edgePadding = this.dividerPadding;
    }

    /**
     * Support times when divider area should not be drawn
     */
    public interface SelectableViewHolder {
        boolean isDividerEnabled();
    }

    private boolean shouldDrawDivider(View child, RecyclerView rv) {
        RecyclerView.ViewHolder holder = rv.getChildViewHolder(child);
        // The item at position 0 never gets a divider above it, wherever it is drawn.
        if (rv.getChildLayoutPosition(child) == 0) {
            return false;
        }
        else if (holder instanceof SelectableViewHolder) {
            return ((SelectableViewHolder) holder).isDividerEnabled();
        }
        else {
            return selectedByDefault;
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View child, RecyclerView rv, RecyclerView.State state) {
        int startPadding = 0;
        int endPadding = 0;
        int position = rv.getChildLayoutPosition(child);
        // Needs an adapter to be set on the RecyclerView.
        int itemCount = rv.getAdapter().getItemCount();

        // With hasLeadingDivider true, position 1 gets the start edge padding. Because of the
        // else, an item that matches both checks, such as position 1 in a two-item list, gets only
        // the start padding.
        if (position == (hasLeadingDivider ? 1 : 0)) {
            startPadding = edgePadding;
        } else if (position == itemCount - 1) {
            endPadding = edgePadding;
        }

        // Example, vertical, with both paddings at 16 px and a 2 px divider: position 1 with its
        // divider enabled gets top 16 + 16 + 2 = 34, while position 0 never takes this branch and
        // gets top 0.
        if ((position > 0) && shouldDrawDivider(child, rv)) {
            startPadding += this.dividerPadding;
            if (this.orientation == RecyclerView.VERTICAL) {
                outRect.set(0, startPadding + this.divider.getIntrinsicHeight(), 0, endPadding);
            }
            else {
                outRect.set(startPadding + this.divider.getIntrinsicWidth(), 0, endPadding, 0);
            }
        }
        else if (orientation == RecyclerView.VERTICAL) {
            outRect.set(0, startPadding, 0, endPadding);
        }
        else {
            outRect.set(startPadding, 0, endPadding, 0);
        }
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView rv, RecyclerView.State state) {
        if (orientation == RecyclerView.VERTICAL) {
            int left = rv.getPaddingLeft();
            int right = rv.getWidth() - rv.getPaddingRight();
            int childCount = rv.getChildCount();
            int dividerHeight = divider.getIntrinsicHeight();
            // Starts at child 0: once scrolled, the first visible child may have a divider.
            for (int i = 0; i < childCount; i++) {
                View childView = rv.getChildAt(i);
                if (shouldDrawDivider(childView, rv)) {
                    RecyclerView.LayoutParams childParams = (RecyclerView.LayoutParams)childView.getLayoutParams();
                    // Adding the translation, rounded by the 0.5 offset, keeps the divider
                    // attached to an item that is animating. It ends where the item's margin
                    // begins, in the space getItemOffsets reserved above it.
                    int translation = (int)(0.5F + childView.getTranslationY());
                    int top = translation + (childView.getTop() - childParams.topMargin) - dividerHeight;
                    // Example: a child at top 200 with no margin or translation and a 2 px divider
                    // gets divider bounds from 198 to 200.
                    divider.setBounds(left, top, right, top + dividerHeight);
                    divider.draw(canvas);
                }
            }
        } else {
            int top = rv.getPaddingTop();
            int bottom = rv.getHeight() - rv.getPaddingBottom();
            int childCount = rv.getChildCount();
            // The horizontal divider is as wide as the intrinsic width getItemOffsets reserves.
            int dividerWidth = divider.getIntrinsicWidth();
            for (int i = 0; i < childCount; i++) {
                View childView = rv.getChildAt(i);
                if (shouldDrawDivider(childView, rv)) {
                    RecyclerView.LayoutParams childParams = (RecyclerView.LayoutParams)childView.getLayoutParams();
                    int translation = (int)(0.5F + childView.getTranslationX());
                    // The divider's right edge meets the child's left margin edge, mirroring the
                    // vertical case.
                    int left = translation + (childView.getLeft() - childParams.leftMargin) - dividerWidth;
                    divider.setBounds(left, top, left + dividerWidth, bottom);
                    divider.draw(canvas);
                }
            }
        }
    }
}
