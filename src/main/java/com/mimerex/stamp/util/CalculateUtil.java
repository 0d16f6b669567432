/*
 * Static plane-geometry helpers on PointF: y flipping against a height, angles, midpoints, turn
 * sign, distances, rotation about the origin, and an inch distance using the default display's
 * dpi. No method changes its arguments.
 */
package com.mimerex.stamp.util;

import android.content.Context;
import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public class CalculateUtil {

	/**
	 * With height 800, (10, 100) becomes (10, 700).
	 */
	public static PointF changeCoordinates(PointF point, int height) {
		PointF rPoint = new PointF();
		rPoint.x = point.x;
		rPoint.y = height - point.y;
		return rPoint;
	}

	public static double getAngle(PointF point) {
		return Math.atan2(point.y, point.x);
	}

	/**
	 * Angle at point2 between the rays to point1 and point3, in degrees from 0 to 180;
	 * (1,0),(0,0),(0,1) gives 90. An outer point equal to point2 makes 0/0, so the result is NaN.
	 */
	public static double getAngle(PointF point1, PointF point2, PointF point3) {
		double base1 = point1.x - point2.x;
		double base2 = point1.y - point2.y;
		double side1 = point3.x - point2.x;
		double side2 = point3.y - point2.y;
		return Math.acos((base1 * side1 + base2 * side2)
				/ Math.sqrt((base1 * base1 + base2 * base2)
						* (side1 * side1 + side2 * side2)))
				* 180
				/ Math.PI;
	}

	public static PointF getCenter(PointF point1, PointF point2) {
		PointF rPoint = new PointF();
		rPoint.x = (point1.x + point2.x) / 2;
		rPoint.y = (point1.y + point2.y) / 2;
		return rPoint;
	}

	/**
	 * Turn sign at point2: (1,0),(0,0),(0,1) gives 0·0 − 1·1 = −1; the reversed order gives +1,
	 * and collinear points give 0.
	 */
	public static double getCross(PointF point1, PointF point2, PointF point3) {
		double base1 = point1.x - point2.x;
		double base2 = point1.y - point2.y;
		double side1 = point3.x - point2.x;
		double side2 = point3.y - point2.y;
		return base2 * side1 - base1 * side2;
	}

	public static double getLength(PointF point1, PointF point2) {
		return Math.sqrt(Math.pow(point1.x - point2.x, 2)
				+ Math.pow(point1.y - point2.y, 2));
	}

	public static double getRealInch(float p1x, float p1y, float p2x,
			float p2y, Context context) {
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		display.getMetrics(dm);
		// Each pixel delta is divided by its own axis's dpi, so 320 px at 320 xdpi with no y
		// change is 1.0 inch.
		double x = Math.pow((p1x - p2x) / dm.xdpi, 2);
		
		double y = Math.pow((p1y - p2y) / dm.ydpi, 2);
		return Math.sqrt(x + y);
	}

	public static double getRealInch(PointF p1, PointF p2, Context context) {
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		display.getMetrics(dm);
		double x = Math.pow((p1.x - p2.x) / dm.xdpi, 2);
		double y = Math.pow((p1.y - p2.y) / dm.ydpi, 2);
		
		return Math.sqrt(x + y);
	}

	/**
	 * Rotates by angle radians about the origin; π/2 turns (1, 0) into about (0, 1).
	 */
	public static PointF rotateCoordinates(double angle, PointF point) {
		PointF rPoint = new PointF();
		rPoint.x = (float) (Math.cos(angle) * point.x - Math.sin(angle)
				* point.y);
		rPoint.y = (float) (Math.sin(angle) * point.x + Math.cos(angle)
				* point.y);
		return rPoint;
	}
}
