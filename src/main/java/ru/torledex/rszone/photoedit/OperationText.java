/*
 * Multi-line text placed at a point, in a colour, with a text size taken from the size index times
 * zoom. Each newline-separated piece is drawn on its own baseline.
 */
package ru.torledex.rszone.photoedit;

import android.graphics.Canvas;
import android.graphics.Paint;

public class OperationText extends CanvasOperation {
    private final float x1;
    private final float y1;
    private final String text;
    private final int color;
    private final int size;
    private final float zoom;

    public OperationText(float x1, float y1, int color, int size, String text) {
        this(x1, y1, color, size, text, 1.0f);
    }

    public OperationText(float x1, float y1, int color, int size, String text, float zoom) {
        this.color = color;
        this.size = size;
        this.text = text;
        this.x1 = x1;
        this.y1 = y1;
        this.zoom = zoom;
    }

    public void draw(Canvas canvas) {
        Paint p = new Paint();
        p.setColor(color);
        p.setAntiAlias(true);
        // Size 1 at zoom 1 gives 64 dp, and size 0 at zoom 2 gives twice 32 dp.
        p.setTextSize(sizeToTextSize(size) * zoom);
        float y = y1;
        // y starts as the baseline of the first line.
        for(String text : text.split("\n")) {
            canvas.drawText(text, x1, y, p);
            // ascent is negative, so negating it and adding descent gives the line height used to
            // step down to the next baseline.
            y += -p.ascent() + p.descent();
        }
    }
}
