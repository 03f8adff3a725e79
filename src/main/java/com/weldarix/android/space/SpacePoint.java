/*
 * Holds a 2D point that round-trips through a comma and semicolon text form, with a negative
 * coordinate meaning the position is unknown.
 */
package com.weldarix.android.space;

import java.util.Locale;

import org.codehaus.jackson.annotate.JsonIgnore;

public class SpacePoint {
    /**
     * Both default to -1, so a point built with no arguments reports isUnknown.
     */
    public float x = -1.0f;
    public float y = -1.0f;

    public SpacePoint() {
    }

    public SpacePoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Kept out of Jackson serialization so the derived flag is not written as a property.
     */
    @JsonIgnore
    public boolean isUnknown() {
        return this.x < 0.0f || this.y < 0.0f;
    }

    /**
     * x then y with six decimals and a decimal point whatever the locale, comma separated;
     * formatArray joins points with ";".
     */
    public String format() {
        return String.format(Locale.US, "%f,%f", this.x, this.y);
    }

    public static String formatArray(SpacePoint[] points) {
        if (points == null || points.length == 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder(points[0].format());
        for (int i = 1; i < points.length; i++) {
            sb.append(";");
            sb.append(points[i].format());
        }
        return sb.toString();
    }

    /**
     * All or nothing: if any part fails to parse, the whole result is null, so "1,2;x;3,4" yields
     * null.
     */
    public static SpacePoint[] parseArray(String str) {
        String[] parts;
        if (str == null || str.isEmpty() || (parts = str.split(";")) == null || parts.length == 0) {
            return null;
        }
        SpacePoint[] points = new SpacePoint[parts.length];
        for (int i = 0; i < points.length; i++) {
            SpacePoint point = parse(parts[i]);
            if (point == null) {
                return null;
            }
            points[i] = point;
        }
        return points;
    }

    public static SpacePoint parse(String str) {
        int commaIndex;
        // The comma needs text on both sides, so ",2" and "1," are rejected.
        if (str == null || str.isEmpty() || (commaIndex = str.indexOf(',')) <= 0 || commaIndex >= str.length() - 1) {
            return null;
        }
        // Only the first comma splits, so "1,2,3" leaves "2,3" for y, which fails to parse and
        // returns null.
        try {
            return new SpacePoint(Float.parseFloat(str.substring(0, commaIndex)), Float.parseFloat(str.substring(commaIndex + 1)));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Uses the default locale and two decimals, so it is for display only and parse does not read
     * it back.
     */
    public String toString() {
        return String.format("(%.2f,%.2f)", this.x, this.y);
    }
}
