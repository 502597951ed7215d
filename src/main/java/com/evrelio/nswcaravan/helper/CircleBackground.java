/*
 * Custom view that fills a single-colour circle anchored at its top-left corner.
 */
package com.evrelio.nswcaravan.helper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class CircleBackground extends View {

    private int color;
    private float radius;
    private Paint paint;

    public CircleBackground(Context context) {
        super(context);
    }

    /**
     * Only this constructor creates the paint. The radius is half the given width, so a width of
     * 40 draws a circle of radius 20 centred at (20, 20), just filling a 40 by 40 box.
     */
    public CircleBackground(Context context, int color, float width) {
        super(context);
        paint = new Paint();
        paint.setColor(color);
        this.radius = width / 2;
        this.color = color;
    }

    public CircleBackground(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleBackground(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawCircle(radius, radius, radius, paint);
    }
}
