/*
 * Freehand stroke: a flat list of alternating x and y coordinates is copied into an array, then
 * drawn as line segments with a filled dot on every point.
 */
package ru.torledex.rszone.photoedit;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.List;

public class OperationBrush extends CanvasOperation {
    private final float[] points;
    private final int size;
    private final int color;
    private final float zoom;

    public OperationBrush(List<Float> points, int color, int size) {
        this(points, color, size, 1.0f);
    }

    /**
     * Copies the boxed list into a primitive array, so later changes to the caller's list do not
     * alter the stroke.
     */
    public OperationBrush(List<Float> points, int color, int size, float zoom) {
        this.points = new float[points.size()];
        for(int i = 0; i < points.size(); i++) {
            this.points[i] = points.get(i);
        }
        this.color = color;
        this.size = size;
        this.zoom = zoom;
    }

    public void draw(Canvas canvas) {
        Paint p = createDefaultPaint(color, size, zoom);
        // drawLines reads groups of four floats as separate segments, so (x0,y0)-(x1,y1) and
        // (x2,y2)-(x3,y3) are joined, but not (x1,y1)-(x2,y2).
        canvas.drawLines(points, p);

        p.setStyle(Paint.Style.FILL);
        float radius = 0.5f * sizeToPixels(size) * zoom;
        // The loop steps by two and needs an even length; each dot has a radius of half the stroke
        // width.
        for(int i = 0; i < points.length; i+=2)
            canvas.drawCircle(points[i], points[i + 1], radius, p);
    }
}
