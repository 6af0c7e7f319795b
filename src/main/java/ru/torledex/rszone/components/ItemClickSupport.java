/*
 * Wraps a RecyclerView so that row clicks reach one listener. addTo registers an attach listener,
 * each row view gets the shared click handler when it is attached, and that handler maps the
 * clicked view back to its adapter position before calling the listener from
 * setOnItemClickListener. The listener can be set after addTo; until then, clicks do nothing.
 */
package ru.torledex.rszone.components;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Item clicks for a RecyclerView, which has no setOnItemClickListener of its own: every attached
 * row gets a click listener that reports the row's adapter position.
 */
public class ItemClickSupport {
    public interface OnItemClickListener {
        void onItemClicked(RecyclerView recyclerView, int position, View v);
    }

    private final RecyclerView mRecyclerView;
    private OnItemClickListener mOnItemClickListener;

    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mOnItemClickListener != null) {
                int position = mRecyclerView.getChildAdapterPosition(v);
                // A view the adapter no longer holds, such as a row being removed, yields
                // NO_POSITION, so that click is dropped instead of being reported as -1.
                if (position != RecyclerView.NO_POSITION) {
                    mOnItemClickListener.onItemClicked(mRecyclerView, position, v);
                }
            }
        }
    };

    private ItemClickSupport(RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
        mRecyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                // Setting the listener on every attach also covers recycled rows, since each reuse
                // attaches the view again. It replaces any click listener already set on the row
                // view.
                view.setOnClickListener(mOnClickListener);
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
    }

    public static ItemClickSupport addTo(RecyclerView view) {
        return new ItemClickSupport(view);
    }

    public ItemClickSupport setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
        return this;
    }
}
