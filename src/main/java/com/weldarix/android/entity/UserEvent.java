/*
 * Builds user events. Both factories stamp dayId from GeneralUtils.getDayId and timeStamp from the
 * current time, set seq to 0 and copy label and value; eventWithCategory also fills category and
 * action, and eventWithScreen fills screen, so each leaves the other's fields null.
 */
package com.weldarix.android.entity;

import com.weldarix.android.utils.GeneralUtils;

import java.util.Date;

public class UserEvent extends UserDailyEntity {

	public Date timeStamp;
	public long seq;
	public String category;
	public String action;
	public String screen;
	public String label;
	public double value;
	
	public static UserEvent eventWithCategory(String category, String action, String label, double value) {
		UserEvent event = new UserEvent();
		event.dayId = GeneralUtils.getDayId(new Date());
		event.timeStamp = new Date();
		event.seq = 0;
		event.category = category;
		event.action = action;
		event.label = label;
		event.value = value;
		return event;
	}
	
	public static UserEvent eventWithScreen(String screen, String label, double value) {
		UserEvent event = new UserEvent();
		event.dayId = GeneralUtils.getDayId(new Date());
		event.timeStamp = new Date();
		event.seq = 0;
		event.screen = screen;
		event.label = label;
		event.value = value;
		return event;
	}
}
