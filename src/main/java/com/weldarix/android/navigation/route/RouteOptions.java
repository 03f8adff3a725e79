/*
 * Holds route preferences: a single accessible flag, false by default, plus a shared default
 * instance, a copy constructor and a shallow clone.
 */
package com.weldarix.android.navigation.route;

public class RouteOptions implements Cloneable {

	public final static RouteOptions sharedInstance = new RouteOptions();

	public boolean accessible = false;

	public RouteOptions() {
		
	}
	
	public RouteOptions(boolean accessible) {
		this.accessible = accessible;
	}

	public RouteOptions(RouteOptions o) {
		accessible = o.accessible;
	}
	
	@Override
	public String toString() {
		return "RouteOptions [accessible=" + accessible + "]";
	}

	@Override
	public RouteOptions clone() {
		try {
			// Object.clone copies each field; the catch path returns this same instance instead of
			// a copy.
			RouteOptions clone = (RouteOptions) super.clone();
			return clone;
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		
		return this;
	}
}
