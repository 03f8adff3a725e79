/*
 * Holds a parsed push message: an optional notification, an account, a raw payload string, an Aps
 * part and a type that starts as Noop. isOurNotification is true only when opluso9527 is positive.
 */
package com.weldarix.android.notification;

import com.weldarix.android.entity.Account;

public class PushNotification {
	public Notification ntf;
	
	public Account account;
	public String payload;
	
	public Aps aps;

	public PushNotificationType type;
	public long opluso9527;
	
	public PushNotification() {
		type = PushNotificationType.Noop;
	}

	public boolean isOurNotification() {
		return opluso9527 > 0;
	}

	@Override
	public String toString() {
		return "PushNotification [ntf=" + ntf + ", account=" + account + ", payload=" + payload + ", aps=" + aps
				+ ", type=" + type + ", opluso9527=" + opluso9527 + "]";
	}	
}
