/*
 * Draws the theme's list divider after every visible RecyclerView child and reserves space for it.
 * For a vertical list the divider is a horizontal bar under each item; otherwise it is a vertical
 * bar to each item's right. The margin, given in dp, insets only the divider's starting edge.
 */
package rw.vw.communitycarsharing.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;

public class MyDividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * obtainStyledAttributes returns values in this array's order, so index 0 below is
     * listDivider.
     */
    private static final int[] ATTRS = new int[]{android.R.attr.listDivider};

    private final Drawable mDivider;
    private final int mOrientation;
    private final int mMarginPx;

    public MyDividerItemDecoration(Context context, int orientation, int margin) {
        TypedArray a = context.obtainStyledAttributes(ATTRS);
        // Null when the theme defines no listDivider; onDraw then draws nothing and getItemOffsets
        // reserves no space.
        mDivider = a.getDrawable(0);
        a.recycle();
        mOrientation = orientation;
        // Converts dp to pixels and rounds: a margin of 16 at density 2.0 gives 32 px.
        mMarginPx = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, margin,
                context.getResources().getDisplayMetrics()));
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (mDivider == null) {
            return;
        }
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Any orientation value other than VERTICAL is treated as horizontal.
            if (mOrientation == LinearLayoutManager.VERTICAL) {
                // The divider starts just below the child plus its bottom margin and is as tall as
                // the drawable; it is inset on the left by padding plus margin and on the right by
                // padding only.
                int top = child.getBottom() + params.bottomMargin;
                mDivider.setBounds(parent.getPaddingLeft() + mMarginPx, top,
                        parent.getWidth() - parent.getPaddingRight(), top + mDivider.getIntrinsicHeight());
            } else {
                int left = child.getRight() + params.rightMargin;
                mDivider.setBounds(left, parent.getPaddingTop() + mMarginPx,
                        left + mDivider.getIntrinsicWidth(), parent.getHeight() - parent.getPaddingBottom());
            }
            mDivider.draw(c);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (mDivider == null) {
            outRect.set(0, 0, 0, 0);
        } else if (mOrientation == LinearLayoutManager.VERTICAL) {
            // Leaves a gap under every item, the last one included, equal to the divider's height,
            // so the drawn divider does not overlap the next row.
            outRect.set(0, 0, 0, mDivider.getIntrinsicHeight());
        } else {
            outRect.set(0, 0, mDivider.getIntrinsicWidth(), 0);
        }
    }
}
