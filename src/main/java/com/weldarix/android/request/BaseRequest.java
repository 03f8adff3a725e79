/*
 * Base for requests that holds a numeric ref; toString prints the class name and ref, e.g.
 * NotificationEventRequest(7).
 */
package com.weldarix.android.request;

public class BaseRequest {
	
	public long ref;
	
	public BaseRequest() {
	}
	
	public BaseRequest(long ref) {
		this.ref = ref;
	}
	
	public String toShortString() {
		return getClass().getSimpleName() + "(" + ref + ")";
	}
	
	public String toString() {
		return toShortString();
	}
}
