package com.weldarix.android.location;

import java.util.Locale;

/**
 * Identifies an iBeacon by its proximity UUID, major and minor. The UUID compares without regard to
 * case.
 */
public class BeaconProximityId {
	public String uuid;
	public int major;
	public int minor;

	public BeaconProximityId(String uuid, int major, int minor) {
		this.uuid = uuid;
		this.major = major;
		this.minor = minor;
	}

	/**
	 * "uuid:major:minor", the UUID in lower case.
	 */
	public String format() {
		return uuid.toLowerCase(Locale.US) + ":" + major + ":" + minor;
	}

	@Override
	public int hashCode() {
		return format().hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		BeaconProximityId other = (BeaconProximityId) obj;
		return major == other.major && minor == other.minor
				&& uuid.equalsIgnoreCase(other.uuid);
	}

	@Override
	public String toString() {
		return "BeaconProximityId [" + format() + "]";
	}
}
