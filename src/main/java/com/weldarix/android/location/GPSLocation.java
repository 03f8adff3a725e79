/*
 * Represents a latitude and longitude point with optional altitude and accuracy, and converts it
 * to and from a compact text form. format writes "lat,lon" or "lat,lon,alt,acc", parse reads
 * either shape back, and the array forms join or split entries with '|'. distance applies the
 * haversine formula on a 6371 km sphere and returns meters. equals compares all four fields bit by
 * bit, while hashCode mixes only latitude and longitude, which stays consistent because equal
 * objects share those two.
 */
package com.weldarix.android.location;

public class GPSLocation implements Location {

	private static final long serialVersionUID = 2247627721127173069L;
	public double latitude = 0.0;
	public double longitude = 0.0;
	public double altitude = 0;
	public float accuracy = 0;

	@Override
	public LocationType getType() {
		return LocationType.GPS;
	}

	public GPSLocation() {
	}

	public GPSLocation(double latitude, double longitude) {
		this(latitude, longitude, 0);
	}

	public GPSLocation(double latitude, double longitude, double altitude) {
		this(latitude, longitude, altitude, 0);
	}

	/**
	 * The shorter constructors chain here with altitude and accuracy 0, which format then omits.
	 */
	public GPSLocation(double latitude, double longitude, double altitude,
			float accuracy) {
		super();
		this.latitude = latitude;
		this.longitude = longitude;
		this.altitude = altitude;
		this.accuracy = accuracy;
	}

	public GPSLocation(android.location.Location location) {
		this(location.getLatitude(), location.getLongitude(),
				location.getAltitude(), location.getAccuracy());
	}

	public static double distance(GPSLocation start, GPSLocation end) {
		final double R = 6371; // earth radius in km
		// Equals Math.PI / 180.
		final double degToRad = 0.017453292519943295;
		double d = 0;
		double dLat = (end.latitude - start.latitude) * degToRad;
		double dLon = (end.longitude - start.longitude) * degToRad;
		double lat1 = start.latitude * degToRad;
		double lat2 = end.latitude * degToRad;

		// a is the haversine of the central angle, c turns it into the angle in radians, and R * c
		// * 1000 converts kilometres to meters; for example, two points one degree of latitude
		// apart on one meridian give c ≈ 0.017453 and d ≈ 111195 m.
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.sin(dLon / 2)
				* Math.sin(dLon / 2) * Math.cos(lat1) * Math.cos(lat2);
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
		d = R * c * 1000;

		return d; // meter
	}

	public double distance(GPSLocation end) {
		return GPSLocation.distance(this, end);
	}

	@Override
	public boolean isUnknown() {
		// Exactly (0,0) counts as no fix, whatever the altitude and accuracy.
		return latitude == 0.0 && longitude == 0.0;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		long temp;
		temp = Double.doubleToLongBits(latitude);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(longitude);
		result = prime * result + (int) (temp ^ (temp >>> 32));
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
		GPSLocation other = (GPSLocation) obj;
		if (Double.doubleToLongBits(longitude) != Double
				.doubleToLongBits(other.longitude))
			return false;
		if (Double.doubleToLongBits(latitude) != Double
				.doubleToLongBits(other.latitude))
			return false;
		if (Double.doubleToLongBits(altitude) != Double
				.doubleToLongBits(other.altitude))
			return false;
		if (Float.floatToIntBits(accuracy) != Float
				.floatToIntBits(other.accuracy))
			return false;
		return true;
	}

	/**
	 * Altitude and accuracy are written only when either is non-zero, so (1.5, 2.5, 0, 0) gives
	 * "1.5,2.5" while (1.5, 2.5, 10.0, 0) gives "1.5,2.5,10.0,0.0".
	 */
	public String format() {
		StringBuilder str = new StringBuilder();
		str.append(latitude);
		str.append(',');
		str.append(longitude);
		if (altitude != 0 || accuracy != 0) {
			str.append(',');
			str.append(altitude);
			str.append(',');
			str.append(accuracy);
		}
		return str.toString();
	}

	/**
	 * Returns null for null or empty input or when any entry fails to parse, never a partial
	 * array; "1,2|x" yields null, and a trailing '|' is dropped by split, so "1,2|" yields one
	 * location.
	 */
	public static GPSLocation[] parseLocations(String value) {
		GPSLocation[] locations = null;
		if (value != null && !value.isEmpty()) {
			String[] values = value.split("\\|");
			if (values != null && values.length != 0) {
				locations = new GPSLocation[values.length];
				for (int i = 0; i < locations.length; i++) {
					GPSLocation location = parse(values[i]);
					if (location == null) {
						locations = null;
						break;
					}
					locations[i] = location;
				}
			}
		}
		return locations;
	}

	/**
	 * Returns an empty string rather than null for a null or empty array; a null element throws
	 * NullPointerException.
	 */
	public static String format(GPSLocation[] locations) {
		String str = "";
		if (locations != null && locations.length != 0) {
			StringBuilder array = new StringBuilder();
			array.append(locations[0].format());
			for (int i = 1; i < locations.length; i++) {
				array.append('|');
				array.append(locations[i].format());
			}
			str = array.toString();
		}
		return str;
	}

	/**
	 * Finds commas from the end: with three commas they split latitude, longitude, altitude and
	 * accuracy, and with one the value is latitude,longitude. For "1,2,3,4", l2 = 5, l1 = 3 and l0
	 * = 1. Exactly two commas, as in "1,2,3", find l1 but no l0 and return null; with more than
	 * three, the latitude text keeps a comma and fails to parse. Number errors are swallowed and
	 * give null, while a null value throws.
	 */
	public static GPSLocation parse(String value) {
		GPSLocation location = null;
		int l2 = value.lastIndexOf(',');
		if (l2 > 0) {
			int l1 = value.lastIndexOf(',', l2 - 1);
			if (l1 > 0) {
				int l0 = value.lastIndexOf(',', l1 - 1);
				if (l0 >= 0) {
					try {
						double latitude = Double.parseDouble(value.substring(0, l0));
						double longitude = Double.parseDouble(value.substring(l0 + 1, l1));
						double altitude = Double.parseDouble(value.substring(l1 + 1, l2));
						float accuracy = Float.parseFloat(value.substring(l2 + 1));
						location = new GPSLocation(latitude, longitude, altitude, accuracy);
					} catch (Exception ex) {
					}
				}
			} else {
				try {
					double latitude = Double.parseDouble(value.substring(0, l2));
					double longitude = Double.parseDouble(value.substring(l2 + 1));
					location = new GPSLocation(latitude, longitude);
				} catch (Exception ex) {
				}
			}
		}
		return location;
	}
	
	@Override
	public String toString() {
		return "GPSLocation [latitude=" + latitude + ", longitude="
				+ longitude + ", altitude=" + altitude + ", accuracy="
				+ accuracy + "]";
	}

	@Override
	public String toStringShort() {
		return toString();
	}
}
