// Stand-in for com.baoyz.swipemenulistview.SwipeMenuListView (SwipeMenuListView library, not served by
// Maven Central): a ListView that wraps each adapter row in a row holding the row view and, beyond its
// right edge, the items of the menu the creator makes for the row's view type. A swipe to the left scrolls
// the row to show them; a tap on one reports the row position and the item index.
package com.baoyz.swipemenulistview;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class SwipeMenuListView extends ListView {
    /** Rows open by a swipe to the left, the menu sitting at their right end (the only direction made). */
    public static final int DIRECTION_LEFT = 1;

    public interface OnSwipeListener {
        void onSwipeStart(int position);

        void onSwipeEnd(int position);
    }

    public interface OnMenuItemClickListener {
        /** index: the item's place in the menu. Returning false closes the menu. */
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    private SwipeMenuCreator creator;
    private OnSwipeListener swipeListener;
    private OnMenuItemClickListener menuItemClickListener;
    private final int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    private float downX, downY;
    private int startScroll;
    private Row touched, open;
    private boolean swiping, closing;

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMenuCreator(SwipeMenuCreator creator) {
        this.creator = creator;
    }

    /**
     * This stub ignores the argument and always opens rows by a swipe to the left. The library
     * instead keeps the direction, and there DIRECTION_RIGHT opens rows by a swipe to the right
     * with the menu at their left end.
     */
    public void setSwipeDirection(int direction) {
        // DIRECTION_LEFT is the only direction
    }

    public void setOnSwipeListener(OnSwipeListener listener) {
        swipeListener = listener;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        menuItemClickListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        open = null;
        super.setAdapter(adapter == null ? null : new RowAdapter(adapter));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                swiping = false;
                closing = false;
                int position = pointToPosition((int) downX, (int) downY);
                View v = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
                touched = v instanceof Row ? (Row) v : null;
                // A touch anywhere but on the open menu only closes it.
                if (open != null && (open != touched || downX - open.getLeft() < open.getWidth() - open.getScrollX())) {
                    open.settle(false);
                    open = null;
                    closing = true;
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (closing) return true;
                float dx = downX - ev.getX();
                if (!swiping && touched != null && touched.menuWidth() > 0 && Math.abs(dx) > slop
                        && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
                    swiping = true;
                    startScroll = touched.getScrollX();
                    downX = ev.getX();
                    dx = 0;
                    if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                    if (swipeListener != null) swipeListener.onSwipeStart(touched.position);
                }
                if (swiping) {
                    touched.scrollTo(Math.max(0, Math.min(touched.menuWidth(), startScroll + (int) dx)), 0);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (closing) {
                    closing = false;
                    return true;
                }
                if (swiping) {
                    swiping = false;
                    boolean show = touched.getScrollX() > touched.menuWidth() / 2;
                    touched.settle(show);
                    open = show ? touched : null;
                    if (swipeListener != null) swipeListener.onSwipeEnd(touched.position);
                    return true;
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    /** The row view with its menu to the right, both as high as the row view. */
    private final class Row extends ViewGroup {
        final LinearLayout menuView;
        View content;
        SwipeMenu menu;
        int viewType;
        int position;

        Row(Context context) {
            super(context);
            menuView = new LinearLayout(context);
            addView(menuView);
        }

        void bind(View view, int position, int viewType) {
            if (view != content) {
                if (content != null) removeView(content);
                content = view;
                addView(view, 0);
            }
            if (menu == null || viewType != this.viewType) makeMenu(viewType);
            this.position = position;
            scrollTo(0, 0);
        }

        private void makeMenu(int viewType) {
            this.viewType = viewType;
            menuView.removeAllViews();
            if (creator == null) {
                menu = null;
                return;
            }
            menu = new SwipeMenu(viewType);
            creator.create(menu);
            for (int i = 0; i < menu.items.size(); i++) {
                SwipeMenuItem item = menu.items.get(i);
                TextView t = new TextView(getContext());
                t.setText(item.title);
                t.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.titleSize);
                t.setTextColor(item.titleColor);
                t.setGravity(Gravity.CENTER);
                t.setBackground(item.background);
                final int index = i;
                t.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (menuItemClickListener == null || !menuItemClickListener.onMenuItemClick(position, menu, index)) {
                            settle(false);
                            if (open == Row.this) open = null;
                        }
                    }
                });
                menuView.addView(t, new LinearLayout.LayoutParams(item.width, LayoutParams.MATCH_PARENT));
            }
        }

        int menuWidth() {
            return menuView.getMeasuredWidth();
        }

        void settle(boolean show) {
            ObjectAnimator.ofInt(this, "scrollX", show ? menuWidth() : 0).setDuration(200).start();
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            int w = MeasureSpec.getSize(widthSpec);
            ViewGroup.LayoutParams lp = content.getLayoutParams();
            content.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                    getChildMeasureSpec(heightSpec, 0, lp == null ? LayoutParams.WRAP_CONTENT : lp.height));
            int h = content.getMeasuredHeight();
            menuView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            setMeasuredDimension(w, h);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int w = r - l;
            content.layout(0, 0, w, content.getMeasuredHeight());
            menuView.layout(w, 0, w + menuView.getMeasuredWidth(), menuView.getMeasuredHeight());
        }
    }

    /** Hands everything to the app's adapter, and wraps its row views in Rows. */
    private final class RowAdapter implements ListAdapter {
        final ListAdapter inner;

        RowAdapter(ListAdapter inner) {
            this.inner = inner;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Row row = convertView instanceof Row ? (Row) convertView : new Row(getContext());
            if (row == open) open = null;
            row.bind(inner.getView(position, row.content, SwipeMenuListView.this), position, inner.getItemViewType(position));
            return row;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return inner.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return inner.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            inner.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            inner.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return inner.getCount();
        }

        @Override
        public Object getItem(int position) {
            return inner.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return inner.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return inner.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return inner.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return inner.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return inner.isEmpty();
        }
    }
}
