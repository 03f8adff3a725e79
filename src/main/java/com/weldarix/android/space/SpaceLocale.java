/*
 * Describes a space by its text fields, with equality and hashing based only on spaceId, truncated
 * to int for the hash.
 */
package com.weldarix.android.space;

public class SpaceLocale {
    public String description;
    public String displayName;
    public String displayType;
    public long spaceId;

    public int hashCode() {
        return (int) this.spaceId;
    }

    public boolean equals(Object obj) {
        return (obj instanceof SpaceLocale) && this.spaceId == ((SpaceLocale) obj).spaceId;
    }
}
