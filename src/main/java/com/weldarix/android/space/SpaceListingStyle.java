package com.weldarix.android.space;

/**
 * How spaces are listed; SpaceSettings starts with the shared instance.
 */
public class SpaceListingStyle {

	public static final SpaceListingStyle sharedInstance = new SpaceListingStyle();

}
