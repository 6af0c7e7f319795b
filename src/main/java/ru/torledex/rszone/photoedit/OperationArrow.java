package ru.torledex.rszone.photoedit;

import android.graphics.Canvas;
import android.graphics.Paint;

public class OperationArrow extends CanvasOperation {
    private final float x1;
    private final float x2;
    private final float y1;
    private final float y2;
    private final int size;
    private final int color;
    private final float zoom;

    public OperationArrow(float x1, float y1, float x2, float y2, int color, int size) {
        this(x1, y1, x2, y2, color, size, 1.0f);
    }

    public OperationArrow(float x1, float y1, float x2, float y2, int color, int size, float zoom) {
        this.color = color;
        this.x1 = x1;
        this.x2 = x2;
        this.y1 = y1;
        this.y2 = y2;
        this.size = size;
        this.zoom = zoom;
    }

    /**
     * Draws the line, two head strokes from the tip and a filled dot at the tip.
     */
    public void draw(Canvas canvas) {
        Paint p = createDefaultPaint(color, size, zoom);

        // рисуем линию
        canvas.drawLine(x1, y1, x2, y2, p);

        // рисуем стрелку
        float pixelsSize = sizeToPixels(size) * zoom;

        // A zero-length line makes this 0, so xd and yd become NaN and the head strokes are not
        // drawn sensibly.
        float lineLength = (float) Math.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));

        // единичный вектор стрелки
        float xd = (x2 - x1) / lineLength;
        float yd = (y2 - y1) / lineLength;

        // точка конца стрелки - она на 4 * размер линии по вектору назад от конца "основной" линии
        float xp = x2 - 4 * xd * pixelsSize;
        float yp = y2 - 4 * yd * pixelsSize;

        // соединяем точку конца стрелки с левой стороной стрелки. Левая сторона стрелки находится на +4*размер линии по перпендикуляру
        float xl = xp + 4 * yd * pixelsSize;
        float yl = yp - 4 * xd * pixelsSize;
        canvas.drawLine(xl, yl, x2, y2, p);

        // соединяем точку конца стрелки с правой стороной стрелки. Правая сторона стрелки находится на -4*размер лини по перпендикуляру
        float xr = xp - 4 * yd * pixelsSize;
        float yr = yp + 4 * xd * pixelsSize;
        canvas.drawLine(xr, yr, x2, y2, p);

        // рисуем точку в конце стрелки
        p.setStyle(Paint.Style.FILL);
        canvas.drawCircle(x2, y2,0.5f * pixelsSize, p);
    }
}
