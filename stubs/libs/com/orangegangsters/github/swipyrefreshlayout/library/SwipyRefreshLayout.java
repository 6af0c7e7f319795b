// Stand-in for com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout (SwipyRefreshLayout
// library, not served by Maven Central): the support library's SwipeRefreshLayout, which does the pull
// from the top, plus a pull past the bottom of a nested-scrolling child (such as a RecyclerView); the
// listener is told which edge was pulled.
package com.orangegangsters.github.swipyrefreshlayout.library;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;

public class SwipyRefreshLayout extends SwipeRefreshLayout {

    public interface OnRefreshListener {
        void onRefresh(SwipyRefreshLayoutDirection direction);
    }

    private OnRefreshListener listener;
    /** How far (px) the child was scrolled past its end in the current gesture. */
    private int bottomPull;
    private final int trigger = (int) (64 * getResources().getDisplayMetrics().density);

    public SwipyRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnRefreshListener(final OnRefreshListener listener) {
        this.listener = listener;
        super.setOnRefreshListener(listener == null ? null : new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                listener.onRefresh(SwipyRefreshLayoutDirection.TOP);
            }
        });
    }

    @Override
    public void onNestedScrollAccepted(View child, View target, int axes) {
        super.onNestedScrollAccepted(child, target, axes);
        bottomPull = 0;
    }

    @Override
    public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        super.onNestedScroll(target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
        if (dyUnconsumed > 0) bottomPull += dyUnconsumed;
    }

    @Override
    public void onStopNestedScroll(View target) {
        super.onStopNestedScroll(target);
        if (bottomPull > trigger && listener != null && isEnabled() && !isRefreshing()) {
            setRefreshing(true);
            listener.onRefresh(SwipyRefreshLayoutDirection.BOTTOM);
        }
        bottomPull = 0;
    }
}
