/*
 * Reserves one pixel below every RecyclerView row and paints a line in the divider colour into
 * that gap, spanning the list's width inside its horizontal padding.
 */
package io.github.fensalio.ninja.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import io.github.fensalio.Ninja.R;

/**
 * Draws a 1px divider line under each row.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private Paint paint;

    public DividerItemDecoration(Context context) {
        paint = new Paint();
        paint.setColor(ContextCompat.getColor(context, R.color.divider));
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The bottom offset of 1 creates the gap that onDraw fills, so the line does not cover row
        // content.
        outRect.set(0, 0, 0, 1);
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();

        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // The gap starts at the child's bottom, so a row spanning 0 to 48 gets its line from
            // 48 to 49.
            int top = child.getBottom();
            canvas.drawRect(left, top, right, top + 1, paint);
        }
    }
}
