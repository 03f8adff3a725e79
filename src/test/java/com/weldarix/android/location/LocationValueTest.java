/*
 * Checks GPSLocation's distance and its comma-separated text form, parsing both ways, and
 * WifiLocation's equality over sets of access points.
 */
package com.weldarix.android.location;

import static org.junit.Assert.*;

import org.junit.Test;

public class LocationValueTest {

	@Test
	public void gpsDistanceAndParseFormatRoundTrip() {
		// A 0.01 degree step in latitude is about 1112 m; the tolerance is 1 m.
		assertEquals(1112, GPSLocation.distance(new GPSLocation(45.0, -73.0), new GPSLocation(45.01, -73.0)), 1.0);

		// Four fields format as four comma-separated values and parse back equal; two fields also
		// parse.
		GPSLocation full = new GPSLocation(1.5, 2.5, 10.0, 3.0f);
		assertEquals("1.5,2.5,10.0,3.0", full.format());
		assertEquals(full, GPSLocation.parse(full.format()));
		assertEquals(new GPSLocation(1.5, 2.5), GPSLocation.parse("1.5,2.5"));

		GPSLocation[] list = GPSLocation.parseLocations(GPSLocation.format(new GPSLocation[] {full, new GPSLocation(3, 4)}));
		assertEquals(2, list.length);
		assertEquals(full, list[0]);
		assertTrue(new GPSLocation().isUnknown());
	}

	@Test
	public void gpsParseRejects() {
		// Three or five fields, an empty field or non-numbers give null; one bad entry makes the
		// whole list null.
		assertNull(GPSLocation.parse("1,2,3"));
		assertNull(GPSLocation.parse(",2"));
		assertNull(GPSLocation.parse("a,b"));
		assertNull(GPSLocation.parse("1,2,3,4,5"));
		assertNull(GPSLocation.parseLocations("1,2|x,y"));
		assertNull(GPSLocation.parseLocations(""));
		assertEquals("", GPSLocation.format((GPSLocation[]) null));
	}

	@Test
	public void wifiLocationIgnoresOrderAndDuplicatesOfScans() {
		String[] given = {"bb", "aa"};
		WifiLocation a = new WifiLocation(given);
		// The constructor leaves the caller's array in its given order.
		assertArrayEquals(new String[] {"bb", "aa"}, given);
		assertEquals(a, new WifiLocation(new String[] {"aa", "bb"}));
		assertEquals(a.hashCode(), new WifiLocation(new String[] {"aa", "bb"}).hashCode());

		assertTrue(new WifiLocation(new String[0]).isUnknown());
		assertEquals(new WifiLocation(), new WifiLocation(new String[0]));

		// The two results for "bb" collapse into one, so the scan equals the location built from
		// {"aa", "bb"}.
		WifiLocation scanned = new WifiLocation(java.util.Arrays.asList(new com.weldarix.android.locator.wifi.WifiScanResult("bb", "x", -50, 2412),
				new com.weldarix.android.locator.wifi.WifiScanResult("aa", "x", -60, 2412), new com.weldarix.android.locator.wifi.WifiScanResult("bb", "y", -70, 5180)));
		assertEquals(a, scanned);

		WifiLocation three = new WifiLocation(new String[] {"c", "a", "b"});
		// The short form shows the sorted first two BSSIDs and the total count.
		assertEquals("WifiLocation [bssids=a,b,...(3)]", three.toStringShort());
	}
}
