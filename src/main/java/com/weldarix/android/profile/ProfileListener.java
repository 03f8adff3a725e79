package com.weldarix.android.profile;

import com.weldarix.android.entity.Profile;

/**
 * Observer for profile events; onProfileChanged receives both the old and the new Profile.
 */
public interface ProfileListener {
	
	/** 
	 * notifies when the Profile is changed
	 */
	public void onProfileChanged(Profile oProfile, Profile nProfile);
	
	/** 
	 * notifies when a Profile is registered
	 */
	public void onProfileRegistered(Profile profile);
	
	/** 
	 * notifies when this Profile is uploaded
	 */
	public void onProfileUploaded(Profile profile);
	
}
