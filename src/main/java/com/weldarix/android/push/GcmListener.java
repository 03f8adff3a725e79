package com.weldarix.android.push;

import com.weldarix.android.notification.PushNotification;

/**
 * the listen interface which will be notified when GCM events happen
 *
 */
public interface GcmListener {
	
	/**
	 * Called with the new id each time the GCM registration id changes.
	 */
	public void onRegistrationIdChanged(String registrationId);
	
	public void onGcmMessageReceived(String data);
	
	public void onPushNotificationReceived(PushNotification notification);

}
