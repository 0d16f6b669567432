package co.kr.tordeno.NoodleCube.start;

import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

/**
 * The user's finger work for the start and the tests: presses stamps on a view, the points (in
 * inches) touching down one after another, as a stamp's feet do.
 */
public final class StampGestures {
    /** The stand-in stamp of store 1001, the row the bundled database holds. */
    public static final double[][] STORE_1001 = {{0, 0}, {1.0, 0}, {1.2, 0.7}, {0.5, 1.1}, {-0.2, 0.6}};
    /** The plain pattern DeviceDB.checkPattern accepts: a rectangle of sides 1 and the root of 2. */
    public static final double[][] RECTANGLE = {{0, 0}, {0.8, 0}, {0.8, 0.8 * Math.sqrt(2)}, {0, 0.8 * Math.sqrt(2)}};
    /** A quadrangle of no stamp. */
    public static final double[][] NO_STAMP = {{0, 0}, {1.2, 0}, {0.9, 0.7}, {0.2, 0.9}};

    private StampGestures() {
    }

    /**
     * Puts the points down at (0.3, 0.3) inches from the view's corner; the gesture stays down.
     */
    public static void press(View view, double[][] inches) {
        DisplayMetrics dm = view.getResources().getDisplayMetrics();
        int n = inches.length;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = (float) ((inches[i][0] + 0.3) * dm.xdpi);
            coords[i].y = (float) ((inches[i][1] + 0.3) * dm.ydpi);
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        long down = SystemClock.uptimeMillis();
        for (int i = 1; i <= n; i++) {
            int action = i == 1 ? MotionEvent.ACTION_DOWN
                    : MotionEvent.ACTION_POINTER_DOWN | ((i - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
            MotionEvent event = MotionEvent.obtain(down, down + i, action, i, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
            view.dispatchTouchEvent(event);
        }
    }

    /**
     * Lifts every finger: the gesture ends.
     */
    public static void lift(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /**
     * The center of the pressed points, in the view's pixels.
     */
    public static float[] center(View view, double[][] inches) {
        DisplayMetrics dm = view.getResources().getDisplayMetrics();
        float x = 0;
        float y = 0;
        for (double[] point : inches) {
            x += (point[0] + 0.3) * dm.xdpi / inches.length;
            y += (point[1] + 0.3) * dm.ydpi / inches.length;
        }
        return new float[] {x, y};
    }
}
