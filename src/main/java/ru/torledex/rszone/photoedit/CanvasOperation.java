/*
 * Base for drawing operations that each render themselves onto a Canvas. Subclasses turn a size
 * index into a stroke width or text size through the shared static helpers, then scale it by a
 * zoom factor.
 */
package ru.torledex.rszone.photoedit;

import android.graphics.Canvas;
import android.graphics.Paint;

import ru.torledex.rszone.Helper;

public abstract class CanvasOperation {
    public abstract void draw(Canvas canvas);

    /**
     * Size index 0 gives 4 dp and 2 gives 16 dp. Index 1 and any other value, such as -1 or 7,
     * fall through the default label and give 8 dp.
     */
    static int sizeToPixels(int size) {
        switch (size) {
            case 0: return Helper.dpToPx(4);
            default:
            case 1: return Helper.dpToPx(8);
            case 2: return Helper.dpToPx(16);
        }
    }

    static int sizeToTextSize(int size) {
        switch (size) {
            case 0: return Helper.dpToPx(32);
            default:
            case 1: return Helper.dpToPx(64);
            case 2: return Helper.dpToPx(128);
        }
    }

    /**
     * Stroke width is the pixel size times zoom: size 2 at zoom 0.5 gives half of 16 dp.
     */
    static Paint createDefaultPaint(int color, int size, float zoom) {
        Paint p = new Paint();
        p.setColor(color);
        p.setAntiAlias(true);
        p.setStrokeWidth(sizeToPixels(size) * zoom);
        p.setStyle(Paint.Style.STROKE);
        return p;
    }
}
