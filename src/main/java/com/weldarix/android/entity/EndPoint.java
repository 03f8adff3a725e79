/*
 * Holds a device's push token, enabled flag and OS type. equals compares all three, with tokens
 * compared through GeneralUtils.isEqual, and hashCode mixes the same three fields.
 */
package com.weldarix.android.entity;

import com.weldarix.android.utils.GeneralUtils;

/**
 * Where the server pushes to: the push token of this device.
 */
public class EndPoint extends UserEntity {

	public String token;
	public boolean enabled;
	/**
	 * 1 for Android, as osType in sign-up.
	 */
	public int osType;

	public EndPoint() {
	}

	public EndPoint(String token, boolean enabled, int osType) {
		this.token = token;
		this.enabled = enabled;
		this.osType = osType;
	}

	/**
	 * Reads other's fields directly, so a null argument throws NullPointerException.
	 */
	public EndPoint(EndPoint other) {
		this(other.token, other.enabled, other.osType);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof EndPoint)) {
			return false;
		}
		EndPoint other = (EndPoint) o;
		return enabled == other.enabled && osType == other.osType
				&& GeneralUtils.isEqual(token, other.token);
	}

	@Override
	public int hashCode() {
		// Example: a null token, enabled true and osType 1 gives 0 * 31 + 2 * 7 + 1 = 15.
		return (token == null ? 0 : token.hashCode()) * 31 + (enabled ? 2 : 1) * 7 + osType;
	}

	@Override
	public String toString() {
		return "EndPoint [token=" + token + ", enabled=" + enabled + ", osType=" + osType + "]";
	}
}
