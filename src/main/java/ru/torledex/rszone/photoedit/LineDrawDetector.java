package ru.torledex.rszone.photoedit;

import android.util.Log;
import android.view.MotionEvent;

public class LineDrawDetector {
    public interface OnLineListener {
        void onLineStart(MotionEvent motionEvent);
        void onLineMove(MotionEvent motionEvent, MotionEvent current);
        void onLine(MotionEvent motionEvent, MotionEvent endEvent);
    }

    public LineDrawDetector(OnLineListener onLineListener) {
        this.onLineListener = onLineListener;
    }

    private MotionEvent startEvent = null;
    private OnLineListener onLineListener = null;

    /**
     * Move and up events are only reported after a down was seen, so a gesture that starts
     * elsewhere returns false.
     */
    public boolean onTouchEvent(MotionEvent event) {
        Log.e("AK_LINE_DRAW_DETECTOR", String.valueOf(event.getAction()));
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            onLineListener.onLineStart(event);
            // The down event is copied with obtain because the framework reuses the passed event;
            // the copy is held until the up event and recycled when the gesture ends or restarts.
            if(startEvent != null) {
                startEvent.recycle();
            }
            startEvent = MotionEvent.obtain(event);
        } else if(startEvent != null && event.getAction() == MotionEvent.ACTION_MOVE) {
            onLineListener.onLineMove(startEvent, event);
        } else if(startEvent != null && event.getAction() == MotionEvent.ACTION_UP) {
            onLineListener.onLine(startEvent, event);
            // Clearing the start ends the gesture, so later moves are ignored until the next down.
            startEvent.recycle();
            startEvent = null;
        } else {
            return false;
        }

        return true;
    }
}
