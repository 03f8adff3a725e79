package com.weldarix.android.location;

import java.io.Serializable;
import java.util.Locale;

/**
 * Identifies an iBeacon by its proximity UUID, major and minor. The UUID compares without regard to
 * case.
 */
public class BeaconProximityId implements Serializable {

	private static final long serialVersionUID = 4387260151936022841L;
	public String uuid;
	public int major;
	public int minor;

	public BeaconProximityId() {
	}

	public BeaconProximityId(String uuid, int major, int minor) {
		this.uuid = uuid;
		this.major = major;
		this.minor = minor;
	}

	private String normalizedUuid() {
		return uuid == null ? null : uuid.toLowerCase(Locale.US);
	}

	/**
	 * "uuid:major:minor", the UUID in lower case.
	 */
	public String format() {
		return normalizedUuid() + ":" + major + ":" + minor;
	}

	@Override
	public int hashCode() {
		String u = normalizedUuid();
		return ((u == null ? 0 : u.hashCode()) * 31 + major) * 31 + minor;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		BeaconProximityId other = (BeaconProximityId) obj;
		return major == other.major && minor == other.minor
				&& (uuid == null ? other.uuid == null : uuid.equalsIgnoreCase(other.uuid));
	}

	@Override
	public String toString() {
		return "BeaconProximityId [" + format() + "]";
	}
}
