package com.weldarix.android.navigation.motion;

import com.weldarix.android.navigation.graph.Point;

/**
 * Smooths successive physical points: each new point pulls the current one by the smoothing
 * weight, by at most maxStep. A point on another floor is taken as it is.
 */
public class MotionModel {
	protected MotionOptions options;
	protected Point current;

	public MotionModel(MotionOptions options) {
		this.options = options;
	}

	/**
	 * Takes a new point and returns the smoothed one.
	 */
	public Point offer(Point p) {
		if (current == null || current.z != p.z) {
			current = p;
			return current;
		}
		double dx = (p.x - current.x) * options.smoothing;
		double dy = (p.y - current.y) * options.smoothing;
		double d = Math.hypot(dx, dy);
		if (options.maxStep > 0 && d > options.maxStep) {
			dx = dx * options.maxStep / d;
			dy = dy * options.maxStep / d;
		}
		current = new Point((float) (current.x + dx), (float) (current.y + dy), p.z);
		return current;
	}
}
