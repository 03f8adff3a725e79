package com.weldarix.android.navigation;

import com.weldarix.android.navigation.graph.GraphOptions;
import com.weldarix.android.navigation.location.NavOptions;
import com.weldarix.android.navigation.motion.MotionOptions;

/**
 * How NavigationManager locates the user. Distances are physical (centimetres).
 */
public class NavigationSettings {
	public static final NavigationSettings sharedInstance = new NavigationSettings();

	/**
	 * Beacons are used while Bluetooth is on; Wi-Fi only while it is off.
	 */
	public boolean useBeacon = true;
	public boolean useWifi = true;
	public boolean useCompass = true;

	/**
	 * Smooths the estimated points of beacon positions, and of Wi-Fi positions, with the motion model.
	 */
	public boolean useMotionModel = true;
	public boolean useMotionModelForWifi = true;

	/**
	 * While a route is set, a beacon position is moved onto the route when it is at most
	 * projectOnRouteMaxDistance from it.
	 */
	public boolean projectOnRoute = true;
	public double projectOnRouteMaxDistance = 300;

	public GraphOptions graphOptions = new GraphOptions();
	public NavOptions navOptions = new NavOptions();
	public NavOptions navOptionsForWifi = new NavOptions();
	public MotionOptions motionOptions = new MotionOptions();

	public NavigationSettings() {
	}
}
