package com.weldarix.android.profile;

/**
 * The host app's hooks into ProfileManager.
 */
public interface ProfileDelegate {
}
