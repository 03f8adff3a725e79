package com.weldarix.android.engage;

/**
 * The host app's hooks into EngageManager.
 */
public interface EngageDelegate {
}
