/*
 * Request that pairs the inherited ref with a NotificationEvent; both are public fields, so the
 * shorter constructors leave them to be set later.
 */
package com.weldarix.android.request;

import com.weldarix.android.event.NotificationEvent;

public class NotificationEventRequest extends BaseRequest {
	
	public NotificationEvent event;
	
	public NotificationEventRequest() {
	}
	
	public NotificationEventRequest(long ref) {
		super(ref);
	}
	
	public NotificationEventRequest(long ref, NotificationEvent event) {
		super(ref);
		this.event = event;
	}
	
}
