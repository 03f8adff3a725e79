package com.weldarix.android.location;

import java.io.Serializable;

/**
 * A reading of where the device is, as a locator reports it.
 */
public interface Location extends Serializable {
	public LocationType getType();

	/**
	 * True when the reading does not tell any place.
	 */
	public boolean isUnknown();

	/**
	 * A short form for logs.
	 */
	public String toStringShort();
}
