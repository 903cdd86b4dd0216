/*
 * Draws a horizontal divider drawable below each child currently laid out in a RecyclerView,
 * spanning the padded width inset 16 pixels on each side.
 */
package com.veldeno.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.veldeno.R;

public class DividerDecoration extends RecyclerView.ItemDecoration {

    private Drawable divider;

    public DividerDecoration(Context context) {
        divider = context.getResources().getDrawable(R.drawable.recycler_horizontal_divider);
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // With paddingLeft 0, width 1080 and paddingRight 0, a child whose bottom is 200 with
        // bottomMargin 4 and a 2-pixel drawable gets bounds (16, 204, 1064, 206).
        int dividerLeft = parent.getPaddingLeft();
        int dividerRight = parent.getWidth() - parent.getPaddingRight();

        int childCount = parent.getChildCount();
        for (int i = 0; i <= childCount - 1; i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            int dividerTop = child.getBottom() + params.bottomMargin;
            int dividerBottom = dividerTop + divider.getIntrinsicHeight();
            divider.setBounds(dividerLeft + 16, dividerTop, dividerRight - 16, dividerBottom);
            divider.draw(c);
        }
    }
}
