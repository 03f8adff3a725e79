/*
 * Groups a space type name with its listing style and map styles, defaulting both styles to their
 * shared instances and leaving type null. Equality and hashing cover all three fields, and two
 * null fields count as equal. Settings built separately with the same shared styles and type
 * therefore compare equal.
 */
package com.weldarix.android.space;

public class SpaceSettings {
    /**
     * This default holds references to the shared style objects, so changes made to those objects
     * reach every settings object still using the defaults.
     */
    public static final SpaceSettings sharedInstance = new SpaceSettings();
    public SpaceListingStyle listingStyle = SpaceListingStyle.sharedInstance;
    public SpaceMapStyles mapStyles = SpaceMapStyles.sharedInstance;
    public String type;

    public SpaceSettings() {
    }

    public SpaceSettings(String type, SpaceListingStyle listingStyle, SpaceMapStyles mapStyles) {
        this.type = type;
        this.listingStyle = listingStyle;
        this.mapStyles = mapStyles;
    }

    public int hashCode() {
        return (((((this.listingStyle == null ? 0 : this.listingStyle.hashCode()) + 31) * 31) + (this.mapStyles == null ? 0 : this.mapStyles.hashCode())) * 31) + (this.type != null ? this.type.hashCode() : 0);
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        SpaceSettings other = (SpaceSettings) obj;
        if (this.listingStyle == null) {
            if (other.listingStyle != null) {
                return false;
            }
        } else if (!this.listingStyle.equals(other.listingStyle)) {
            return false;
        }
        if (this.mapStyles == null) {
            if (other.mapStyles != null) {
                return false;
            }
        } else if (!this.mapStyles.equals(other.mapStyles)) {
            return false;
        }
        if (this.type == null) {
            if (other.type != null) {
                return false;
            }
        } else if (!this.type.equals(other.type)) {
            return false;
        }
        return true;
    }
}
