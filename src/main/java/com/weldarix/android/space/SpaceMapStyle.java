/*
 * Describes how one space is drawn on the map up to a scale limit: whether icon, label and polygon
 * appear, which icon and size, and the text, fill and line colors. Value equality over all nine
 * fields lets styles be compared and hashed, which SpaceMapStyles relies on when comparing style
 * arrays.
 */
package com.weldarix.android.space;

public class SpaceMapStyle {
    /**
     * The field defaults draw nothing, and the shorter constructors switch on only what they are
     * given, so new SpaceMapStyle(2f, "x", 24) draws the icon but no label or polygon.
     */
    public float maxScale = 1.0f;
    public boolean drawIcon = false;
    public boolean drawLabel = false;
    public boolean drawPolygon = false;
    public String icon = "nl_map_space_normal";
    public int iconSize = 24;
    public int textColor = 0xFF0000FF;
    public int fillColor = 0xFF007F7F;
    public int lineColor = 0xFF7F0000;
    /**
     * The two shared styles differ only in icon name, so a selected space swaps its icon while
     * keeping the same colors and scale.
     */
    public static final SpaceMapStyle normalInstance = new SpaceMapStyle(1.0f, true, true, true, "nl_map_space_normal", 24, 0xFF0000FF, 0xFF007F7F, 0xFF7F0000);
    public static final SpaceMapStyle selectedInstance = new SpaceMapStyle(1.0f, true, true, true, "nl_map_space_selected", 24, 0xFF0000FF, 0xFF007F7F, 0xFF7F0000);

    public SpaceMapStyle() {
    }

    public SpaceMapStyle(float maxScale) {
        this.maxScale = maxScale;
    }

    public SpaceMapStyle(float maxScale, String icon, int iconSize) {
        this.maxScale = maxScale;
        this.drawIcon = true;
        this.icon = icon;
        this.iconSize = iconSize;
    }

    public SpaceMapStyle(float maxScale, String icon, int iconSize, int textColor) {
        this.maxScale = maxScale;
        this.drawIcon = true;
        this.drawLabel = true;
        this.icon = icon;
        this.iconSize = iconSize;
        this.textColor = textColor;
    }

    public SpaceMapStyle(float maxScale, boolean drawIcon, boolean drawLabel, boolean drawPolygon, String icon, int iconSize, int textColor, int fillColor, int lineColor) {
        this.maxScale = maxScale;
        this.drawIcon = drawIcon;
        this.drawLabel = drawLabel;
        this.drawPolygon = drawPolygon;
        this.icon = icon;
        this.iconSize = iconSize;
        this.textColor = textColor;
        this.fillColor = fillColor;
        this.lineColor = lineColor;
    }

    public int hashCode() {
        // Float.floatToIntBits is used here and in equals so both compare the same bits, for
        // example NaN equals NaN while 0.0 and -0.0 differ.
        return (((((((((((((((((this.drawIcon ? 1231 : 1237) + 31) * 31) + (this.drawLabel ? 1231 : 1237)) * 31) + (this.drawPolygon ? 1231 : 1237)) * 31) + this.fillColor) * 31) + (this.icon == null ? 0 : this.icon.hashCode())) * 31) + this.iconSize) * 31) + this.lineColor) * 31) + Float.floatToIntBits(this.maxScale)) * 31) + this.textColor;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // getClass rather than instanceof means a subclass instance is never equal to a plain
        // SpaceMapStyle, which keeps the relation symmetric.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        SpaceMapStyle other = (SpaceMapStyle) obj;
        if (this.drawIcon != other.drawIcon || this.drawLabel != other.drawLabel || this.drawPolygon != other.drawPolygon || this.fillColor != other.fillColor) {
            return false;
        }
        if (this.icon == null) {
            if (other.icon != null) {
                return false;
            }
        } else if (!this.icon.equals(other.icon)) {
            return false;
        }
        return this.iconSize == other.iconSize && this.lineColor == other.lineColor && Float.floatToIntBits(this.maxScale) == Float.floatToIntBits(other.maxScale) && this.textColor == other.textColor;
    }

    public String toString() {
        return "SpaceMapStyle [maxScale=" + this.maxScale + ", drawIcon=" + this.drawIcon + ", drawLabel=" + this.drawLabel + ", drawPolygon=" + this.drawPolygon + ", icon=" + this.icon + ", iconSize=" + this.iconSize + ", textColor=" + this.textColor + ", fillColor=" + this.fillColor + ", lineColor=" + this.lineColor + "]";
    }
}
