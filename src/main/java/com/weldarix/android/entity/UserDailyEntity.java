package com.weldarix.android.entity;

/**
 * An entity kept per day; dayId is the day as yyyymmdd (GeneralUtils.getDayId).
 */
public class UserDailyEntity extends UserEntity {

	public int dayId;

}
