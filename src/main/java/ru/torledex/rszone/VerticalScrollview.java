package ru.torledex.rszone;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

/**
 * ScrollView that leaves a vertical drag to an inner list (or other scrollable view) under the
 * finger while that view can still scroll in the drag's direction; only then does it scroll
 * itself.
 */
public class VerticalScrollview extends ScrollView {
    private float mDownY;

    public VerticalScrollview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownY = ev.getY();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // Палец идет вверх - содержимое прокручивается вниз (direction 1), и наоборот
            int direction = ev.getY() < mDownY ? 1 : -1;
            if (innerCanScroll(this, ev.getX() + getScrollX(), ev.getY() + getScrollY(), direction)) {
                return false;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * x and y are in the content coordinates of group.
     */
    private static boolean innerCanScroll(ViewGroup group, float x, float y, int direction) {
        for (int i = group.getChildCount() - 1; i >= 0; i--) {
            View child = group.getChildAt(i);
            if (child.getVisibility() != VISIBLE
                    || x < child.getLeft() || x >= child.getRight()
                    || y < child.getTop() || y >= child.getBottom()) {
                continue;
            }
            if (child.canScrollVertically(direction)) {
                return true;
            }
            if (child instanceof ViewGroup
                    && innerCanScroll((ViewGroup) child,
                    x - child.getLeft() + child.getScrollX(),
                    y - child.getTop() + child.getScrollY(), direction)) {
                return true;
            }
        }
        return false;
    }
}
