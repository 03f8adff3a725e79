/*
 * Identifies a place by the set of Wi-Fi access point BSSIDs seen there. Both setters store a
 * sorted copy, and the list setter also drops duplicates, so two scans of the same access points
 * in any order give equal objects with equal hash codes. Null or empty input is stored as null,
 * which isUnknown reports as unknown.
 */
package com.weldarix.android.location;

import com.weldarix.android.locator.wifi.WifiScanResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class WifiLocation implements Location {

	private static final long serialVersionUID = -6931691029588799711L;
	private String[] bssids;

	@Override
	public LocationType getType() {
		return LocationType.WIFI;
	}
	
	public WifiLocation() {
	}

	public WifiLocation(String[] bssids) {
		this.setBssids(bssids);
	}

	@Override
	public boolean isUnknown() {
		return bssids == null || bssids.length == 0;
	}

	/**
	 * Returns the internal array itself, so changing its contents changes this location's equality
	 * and hash.
	 */
	public String[] getBssids() {
		return bssids;
	}

	/**
	 * Copies before sorting, so the caller's array keeps its order; unlike the list setter,
	 * duplicates are kept.
	 */
	public void setBssids(String[] bssids) {
		if (bssids == null || bssids.length <= 0) {
			this.bssids = null;
		} else {
			this.bssids = new String[bssids.length];
			System.arraycopy(bssids, 0, this.bssids, 0, bssids.length);
			Arrays.sort(this.bssids);
		}
	}
	
	public WifiLocation(List<WifiScanResult> results) {
		this.setBssids(results);
	}
	
	public void setBssids(List<WifiScanResult> results) {
		if (results == null || results.isEmpty()) {
			bssids = null;
		} else {
			Set<String> set = new HashSet<>();
			for (int i = 0, n = results.size(); i < n; i++) {
				set.add(results.get(i).bssid);
			}
			List<String> list = new ArrayList<>(set);
			// HashSet order is arbitrary, so this sort is what makes equals and hashCode
			// independent of scan order.
			bssids = list.toArray(new String[0]);
			Arrays.sort(bssids);
		}
	}

	@Override
	public String toString() {
		return "WifiLocation [bssids=" + Arrays.toString(bssids) + "]";
	}

	@Override
	public String toStringShort() {
		// For example, five BSSIDs print as the first two in sorted order followed by ",...(5)".
		if (bssids == null || bssids.length <= 2) {
			return toString();
		} else {
			return "WifiLocation [bssids=" + bssids[0] + "," + bssids[1] + ",...(" + bssids.length + ")]";
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + Arrays.hashCode(bssids);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		WifiLocation other = (WifiLocation) obj;
		if (!Arrays.equals(bssids, other.bssids))
			return false;
		return true;
	}
}
