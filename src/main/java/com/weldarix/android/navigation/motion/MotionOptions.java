package com.weldarix.android.navigation.motion;

/**
 * Options of the motion model. Distances are physical (centimetres).
 */
public class MotionOptions {

	/**
	 * The weight (0 to 1) of a new point against the previous smoothed point; 1 turns smoothing off.
	 */
	public float smoothing = 0.5f;

	/**
	 * The most the smoothed point moves per offered point.
	 */
	public float maxStep = 300f;

	public MotionOptions() {
	}

	@Override
	public String toString() {
		return "MotionOptions [smoothing=" + smoothing + ", maxStep=" + maxStep + "]";
	}
}
