/*
 * Draws a filled circle at a point set from outside, or nothing while that point is null. The
 * radius scales with screen density.
 */
package co.kr.tordeno.NoodleCube;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Marks where a stamp was pressed: a circle around the center while one is set.
 */
public class DrawCircleView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private PointF center;

    public DrawCircleView(Context context) {
        this(context, null);
    }

    public DrawCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0x99E0A526);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * null removes the circle.
     */
    public void setCenter(PointF center) {
        // This only stores the point; nothing here calls invalidate, so the caller must request a
        // redraw for the change to show.
        this.center = center;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (center != null) {
            // The radius is 80 dp converted to pixels, so at density 2.0 it is 160 pixels.
            canvas.drawCircle(center.x, center.y, 80 * getResources().getDisplayMetrics().density, paint);
        }
    }
}
