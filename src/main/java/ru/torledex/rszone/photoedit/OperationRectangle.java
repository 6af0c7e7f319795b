/*
 * Axis-aligned rectangle outline between two corner points, drawn with the shared stroke paint and
 * scaled by the size index and zoom.
 */
package ru.torledex.rszone.photoedit;

import android.graphics.Canvas;
import android.graphics.Paint;

public class OperationRectangle extends CanvasOperation {
    private final float x1;
    private final float x2;
    private final float y1;
    private final float y2;
    private final int size;
    private final int color;
    private final float zoom;

    /**
     * Zoom 1.0 keeps the plain stroke width for the size index.
     */
    public OperationRectangle(float x1, float y1, float x2, float y2, int color, int size) {
        this(x1, y1, x2, y2, color, size, 1.0f);
    }

    public OperationRectangle(float x1, float y1, float x2, float y2, int color, int size, float zoom) {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
        this.color = color;
        this.size = size;
        this.zoom = zoom;
    }

    public void draw(Canvas canvas) {
        Paint p = createDefaultPaint(color, size, zoom);
        // Only the outline is drawn, because the default paint uses stroke style rather than fill.
        canvas.drawRect(x1, y1, x2, y2, p);
    }
}
