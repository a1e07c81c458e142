/*
 * Lays out a full-size content child under a second child that slides vertically, moving it with a
 * ViewDragHelper both for finger drags started at the bottom edge and for programmatic expand and
 * collapse. The expanded flag records which side the drawer is heading to, and drawerTop tracks
 * its current top. Every move is reported to the delegate with the layout's padding, expanded top
 * and height. Settling steps frame by frame through settleRunnable, and once the drawer comes to
 * rest collapsed, the callback stored by collapse runs once and is cleared.
 */
package io.github.fensalio.ninja.widget;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Holds two children: the page content, which fills the layout, and the drawer, which sits below
 * the bottom edge while collapsed. The drawer is pulled up from the bottom edge and settles either
 * expanded (its whole height above the bottom edge, never above paddingTop) or collapsed.
 */
public class BottomDrawerLayout extends FrameLayout {

    public interface BottomDrawerDelegate {
        void onDrawerPositionChanged(int currentTop, int paddingTop,
                                     int collapseOffset, int drawerOffset);
        boolean shouldInterceptTouch(MotionEvent event);
        boolean shouldBlockTouch(MotionEvent event);
    }

    private BottomDrawerDelegate delegate;
    private ViewDragHelper dragHelper;

    private boolean expanded;
    /**
     * Top of the drawer. -1 until the first layout.
     */
    private int drawerTop = -1;
    /**
     * Runs once the drawer is closed. Set by collapse.
     */
    private Runnable pendingCollapsed;

    /**
     * Advances the helper's settle by one step per frame and reposts itself until continueSettling
     * reports the view has stopped; passing false dispatches the idle state change inside this
     * call.
     */
    private final Runnable settleRunnable = new Runnable() {
        @Override
        public void run() {
            if (dragHelper.continueSettling(false)) {
                ViewCompat.postOnAnimation(BottomDrawerLayout.this, this);
            }
        }
    };

    public BottomDrawerLayout(Context context) {
        this(context, null);
    }

    public BottomDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        dragHelper = ViewDragHelper.create(this, 1f, new ViewDragHelper.Callback() {
            @Override
            public boolean tryCaptureView(View child, int pointerId) {
                // Only the second child can be grabbed; a touch on the content child starts no
                // drag.
                return child == getDrawer();
            }

            @Override
            public void onEdgeDragStarted(int edgeFlags, int pointerId) {
                View drawer = getDrawer();
                if (drawer != null) {
                    // An edge swipe grabs the drawer even when the finger is not on it, which is
                    // how it is pulled out while it sits below the bottom edge.
                    dragHelper.captureChildView(drawer, pointerId);
                }
            }

            @Override
            public int getViewVerticalDragRange(View child) {
                // A nonzero range lets the helper treat vertical movement over this child as a
                // drag.
                return child.getHeight();
            }

            @Override
            public int clampViewPositionHorizontal(View child, int left, int dx) {
                // Returning the current left locks the drawer to vertical movement.
                return child.getLeft();
            }

            @Override
            public int clampViewPositionVertical(View child, int top, int dy) {
                // Keeps the top between the expanded position and the bottom edge: with height
                // 1000 and a 400px drawer the range is 600 to 1000, so a drag to 300 becomes 600
                // and one to 1200 becomes 1000.
                return Math.min(Math.max(top, getCollapseOffset()), getHeight());
            }

            @Override
            public void onViewPositionChanged(View child, int left, int top, int dx, int dy) {
                // Updated here so that onLayout, which keeps drawerTop during a drag or settle,
                // places the drawer where the helper left it.
                drawerTop = top;
                dispatchPositionChanged();
            }

            @Override
            public void onViewReleased(View child, float xvel, float yvel) {
                // A fling decides the side. Without one, the nearer side wins.
                int collapseOffset = getCollapseOffset();
                // With expanded top 600 and height 1000 the midpoint is 800, so a still release at
                // 700 expands and one at 850 collapses; any upward fling (negative yvel) expands
                // and any downward one collapses.
                if (yvel < 0 || (yvel == 0 && child.getTop() < (collapseOffset + getHeight()) / 2)) {
                    expanded = true;
                    dragHelper.settleCapturedViewAt(child.getLeft(), collapseOffset);
                } else {
                    expanded = false;
                    dragHelper.settleCapturedViewAt(child.getLeft(), getHeight());
                }
                // The settle target set above only moves when continueSettling is called, so the
                // frame loop is started here.
                ViewCompat.postOnAnimation(BottomDrawerLayout.this, settleRunnable);
            }

            @Override
            public void onViewDragStateChanged(int state) {
                // Fires when a drag or settle ends with the drawer collapsed, so the callback
                // handed to collapse runs after the animation finishes.
                if (state == ViewDragHelper.STATE_IDLE && !expanded) {
                    runPendingCollapsed();
                }
            }
        });
        // Bottom-edge tracking makes onEdgeDragStarted fire for swipes that begin at the bottom
        // edge.
        dragHelper.setEdgeTrackingEnabled(ViewDragHelper.EDGE_BOTTOM);
    }

    public void setBottomDrawerLayoutDelegate(BottomDrawerDelegate delegate) {
        this.delegate = delegate;
    }

    public boolean isExpanded() {
        return expanded;
    }

    /**
     * The flag is set before sliding so that a layout pass during the animation, or the
     * not-yet-laid-out case, places the drawer at the expanded top.
     */
    public void expand() {
        expanded = true;
        slideDrawerTo(getCollapseOffset());
    }

    /**
     * Closes the drawer and runs onCollapsed, which may be null, once it is closed.
     */
    public void collapse(Runnable onCollapsed) {
        expanded = false;
        // A null argument keeps any callback stored by an earlier collapse call, so that one still
        // runs when the drawer closes.
        if (onCollapsed != null) {
            pendingCollapsed = onCollapsed;
        }
        slideDrawerTo(getHeight());
    }

    private void slideDrawerTo(int top) {
        View drawer = getDrawer();
        // Before the first layout, or with no drawer child, nothing can animate, so a collapse
        // runs its callback at once.
        if (drawer == null || !ViewCompat.isLaidOut(this)) {
            // The next layout puts the drawer in place.
            requestLayout();
            if (!expanded) {
                runPendingCollapsed();
            }
        } else if (dragHelper.smoothSlideViewTo(drawer, drawer.getLeft(), top)) {
            ViewCompat.postOnAnimation(this, settleRunnable);
        } else {
            // Already there.
            drawerTop = top;
            dispatchPositionChanged();
            if (!expanded) {
                runPendingCollapsed();
            }
        }
    }

    private void runPendingCollapsed() {
        // The field is cleared before the callback runs, so a callback that calls collapse with a
        // new runnable keeps it, and each stored callback runs at most once.
        Runnable runnable = pendingCollapsed;
        pendingCollapsed = null;
        if (runnable != null) {
            runnable.run();
        }
    }

    private View getDrawer() {
        // Returns null when there are fewer than two children.
        return getChildCount() > 1 ? getChildAt(1) : null;
    }

    private int getCollapseOffset() {
        View drawer = getDrawer();
        int height = drawer != null ? drawer.getMeasuredHeight() : 0;
        // Expanded top is the drawer's full height above the bottom edge, but never above the
        // padding: with height 1000 and padding 50, a 400px drawer gives 600 and a 1200px drawer
        // gives 50.
        return Math.max(getPaddingTop(), getHeight() - height);
    }

    private void dispatchPositionChanged() {
        if (delegate != null) {
            delegate.onDrawerPositionChanged(drawerTop, getPaddingTop(),
                    getCollapseOffset(), getHeight());
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        View drawer = getDrawer();
        if (drawer == null) {
            return;
        }

        // While dragging or settling, the drawer stays where the drag helper has put it.
        int previous = drawerTop;
        // On the first layout, and whenever the helper is idle, the top is recomputed from the
        // flag, so a resize at rest moves the drawer to the new expanded or collapsed top.
        if (drawerTop < 0 || dragHelper.getViewDragState() == ViewDragHelper.STATE_IDLE) {
            drawerTop = expanded ? getCollapseOffset() : getHeight();
        }
        drawer.layout(drawer.getLeft(), drawerTop,
                drawer.getRight(), drawerTop + drawer.getMeasuredHeight());

        // Reported only on change, so repeated layouts at rest do not notify the delegate.
        if (previous != drawerTop) {
            dispatchPositionChanged();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        View drawer = getDrawer();
        if (drawer == null) {
            return false;
        }

        // While expanded, a touch outside the drawer belongs to this layout: a tap there collapses.
        if (delegate != null && delegate.shouldInterceptTouch(event)
                && event.getY() < drawer.getTop()) {
            return true;
        }

        // A blocked touch starts no drag and goes to the children.
        if (delegate != null && delegate.shouldBlockTouch(event)) {
            // Cancel clears any drag the helper had begun tracking from earlier events of this
            // gesture.
            dragHelper.cancel();
            return false;
        }

        // Returns true once the helper captures the drawer, after which the rest of the gesture
        // arrives in onTouchEvent.
        return dragHelper.shouldInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        View drawer = getDrawer();
        if (drawer == null) {
            return false;
        }

        // A tap outside the expanded drawer collapses it.
        if (dragHelper.getViewDragState() == ViewDragHelper.STATE_IDLE && expanded
                && event.getY() < drawer.getTop()) {
            // Consuming the down and move events keeps the gesture here; only the final up
            // collapses.
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                collapse(null);
            }
            return true;
        }

        // Checked only while idle, so a drag already under way is not cut off by a blocked event.
        if (dragHelper.getViewDragState() == ViewDragHelper.STATE_IDLE
                && delegate != null && delegate.shouldBlockTouch(event)) {
            dragHelper.cancel();
            return false;
        }

        // Returning true after the helper processes the event keeps the gesture coming here,
        // including edge drags the helper detects.
        dragHelper.processTouchEvent(event);
        return true;
    }
}
