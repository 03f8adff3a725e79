/*
 * Carries a snapshot of device and app state as a UserEntity: GPS, Wi-Fi and beacon flags, sound,
 * vibrate, foreground, Wi-Fi connection, settings version and an extra string.
 */
package com.weldarix.android.entity;

public class AppStatus extends UserEntity {

	public boolean gps;
	public boolean wifi;
	public boolean beacon;
	public boolean sound;
	public boolean vibrate;
	public boolean foreground;
	public boolean connectedViaWifi;
	public int settingsVersion;
	public String extra;
	
	@Override
	public String toString() {
		return "AppStatus [gps=" + gps + ", wifi=" + wifi + ", beacon="
				+ beacon + ", sound=" + sound + ", vibrate=" + vibrate
				+ ", foreground=" + foreground + ", connectedViaWifi="
				+ connectedViaWifi + ", settingsVersion="
				+ settingsVersion + ", extra=" + extra + "]";
	}
}
