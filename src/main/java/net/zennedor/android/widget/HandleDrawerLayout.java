package net.zennedor.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.drawerlayout.widget.DrawerLayout;

/**
 * A DrawerLayout whose closed drawer can carry a handle: a child laid out past the drawer's edge
 * (with clipChildren off) stays in sight over the content and takes the touches that land on it,
 * unless DrawerLayout claims them as an edge drag.
 * DrawerLayout itself hides a closed drawer and hands a child only the touches inside its bounds.
 */
public class HandleDrawerLayout extends DrawerLayout {

    /** The closed drawer whose handle takes the current gesture, or null. */
    private ViewGroup handleDrawer;

    public HandleDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        showClosedDrawers();
    }

    @Override
    public void computeScroll() {
        // A drawer that settles closed, or is closed without animation, was hidden since the last
        // layout; it is shown again before it is drawn.
        super.computeScroll();
        showClosedDrawers();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            handleDrawer = findHandleDrawer(event.getX(), event.getY());
        }
        if (handleDrawer == null) return super.dispatchTouchEvent(event);

        if (onInterceptTouchEvent(event)) {
            // An edge drag: the handle loses the gesture, and DrawerLayout, with no touch target,
            // takes its remaining events itself.
            MotionEvent cancel = MotionEvent.obtain(event);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            dispatchToHandle(cancel);
            cancel.recycle();
            return true;
        }
        return dispatchToHandle(event);
    }

    private boolean dispatchToHandle(MotionEvent event) {
        // The drawer passes the event on to the child under it, even outside its own bounds.
        float dx = handleDrawer.getLeft(), dy = handleDrawer.getTop();
        event.offsetLocation(-dx, -dy);
        boolean handled = handleDrawer.dispatchTouchEvent(event);
        event.offsetLocation(dx, dy);
        if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            handleDrawer = null;
        }
        return handled;
    }

    private void showClosedDrawers() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (isDrawer(child) && child.getVisibility() == INVISIBLE) child.setVisibility(VISIBLE);
        }
    }

    private ViewGroup findHandleDrawer(float x, float y) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (!isDrawer(child) || isDrawerVisible(child) || !(child instanceof ViewGroup)) continue;
            ViewGroup drawer = (ViewGroup) child;
            for (int j = 0; j < drawer.getChildCount(); j++) {
                View handle = drawer.getChildAt(j);
                if (handle.getVisibility() == VISIBLE
                        && x >= drawer.getLeft() + handle.getLeft() && x < drawer.getLeft() + handle.getRight()
                        && y >= drawer.getTop() + handle.getTop() && y < drawer.getTop() + handle.getBottom()) {
                    return drawer;
                }
            }
        }
        return null;
    }

    private static boolean isDrawer(View child) {
        return ((LayoutParams) child.getLayoutParams()).gravity != Gravity.NO_GRAVITY;
    }
}
