/*
 * Keeps two lists of map styles, one for normal and one for selected spaces, and picks a style for
 * a map scale from whichever list getStyle is told to use. Each list is either a single fixed
 * style or a list grown by the add methods. The add methods also keep a parallel array of each
 * style's maxScale, which the lookup, equals and hashCode never read. The shared instance starts
 * with one fixed style in each list.
 */
package com.weldarix.android.space;

import java.util.Arrays;

public class SpaceMapStyles {
    public static final SpaceMapStyles sharedInstance = new SpaceMapStyles(SpaceMapStyle.normalInstance, SpaceMapStyle.selectedInstance);
    public SpaceMapStyle[] normalStyles;
    /**
     * Parallel to normalStyles when filled by addNormalStyle; null marks the list as fixed or
     * unset.
     */
    @Deprecated
    public float[] normalScales;
    public SpaceMapStyle[] selectedStyles;
    @Deprecated
    public float[] selectedScales;

    // Picks the first style whose maxScale covers the given scale, falling back to the last one.
    public static SpaceMapStyle getStyleWithScale(float scale, SpaceMapStyle[] styles) {
        // The first match wins, so styles should be in ascending maxScale: with limits 1, 2 and 4,
        // scale 3 gives the third style, and scale 5 passes all of them and also gets the third.
        if (styles == null || styles.length == 0) {
            return null;
        }
        for (int i = 0; i < styles.length; i++) {
            if (scale <= styles[i].maxScale) {
                return styles[i];
            }
        }
        return styles[styles.length - 1];
    }

    /**
     * Leaves both lists null, so getStyle returns null until styles are set or added.
     */
    public SpaceMapStyles() {
    }

    public SpaceMapStyles(SpaceMapStyle fixedNormalStyle, SpaceMapStyle fixedSelectedStyle) {
        this.normalStyles = new SpaceMapStyle[]{fixedNormalStyle};
        this.selectedStyles = new SpaceMapStyle[]{fixedSelectedStyle};
        this.normalScales = null;
        this.selectedScales = null;
    }

    /**
     * The arrays are stored as given, not copied, and their lengths are not checked against each
     * other.
     */
    public SpaceMapStyles(SpaceMapStyle[] normalStyles, float[] normalScales, SpaceMapStyle[] selectedStyles, float[] selectedScales) {
        this.normalStyles = normalStyles;
        this.normalScales = normalScales;
        this.selectedStyles = selectedStyles;
        this.selectedScales = selectedScales;
    }

    /**
     * Only the style arrays take part, matching equals, so two instances that differ just in the
     * deprecated scale arrays are equal.
     */
    public int hashCode() {
        return ((Arrays.hashCode(this.normalStyles) + 31) * 31) + Arrays.hashCode(this.selectedStyles);
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        SpaceMapStyles other = (SpaceMapStyles) obj;
        return Arrays.equals(this.normalStyles, other.normalStyles) && Arrays.equals(this.selectedStyles, other.selectedStyles);
    }

    public SpaceMapStyle getStyle(boolean selected, float scale) {
        return !selected ? getStyleWithScale(scale, this.normalStyles) : getStyleWithScale(scale, this.selectedStyles);
    }

    public void setFixedNormalStyle(SpaceMapStyle style) {
        this.normalScales = null;
        this.normalStyles = new SpaceMapStyle[]{style};
    }

    public void setFixedSelectedStyle(SpaceMapStyle style) {
        this.selectedScales = null;
        this.selectedStyles = new SpaceMapStyle[]{style};
    }

    public void addNormalStyle(SpaceMapStyle style) {
        // A null scale array starts a new list, so a style set by setFixedNormalStyle or by the
        // two-style constructor is dropped rather than kept ahead of the added one.
        if (this.normalScales == null) {
            this.normalScales = new float[]{style.maxScale};
            this.normalStyles = new SpaceMapStyle[]{style};
            return;
        }
        // Each add builds new arrays, so arrays read from the fields earlier stay unchanged.
        SpaceMapStyle[] newStyles = new SpaceMapStyle[this.normalStyles.length + 1];
        System.arraycopy(this.normalStyles, 0, newStyles, 0, this.normalStyles.length);
        newStyles[this.normalStyles.length] = style;
        float[] newScales = new float[this.normalScales.length + 1];
        System.arraycopy(this.normalScales, 0, newScales, 0, this.normalScales.length);
        newScales[this.normalScales.length] = style.maxScale;
        this.normalStyles = newStyles;
        this.normalScales = newScales;
    }

    public void addSelectedStyle(SpaceMapStyle style) {
        if (this.selectedScales == null) {
            this.selectedScales = new float[]{style.maxScale};
            this.selectedStyles = new SpaceMapStyle[]{style};
            return;
        }
        SpaceMapStyle[] newStyles = new SpaceMapStyle[this.selectedStyles.length + 1];
        System.arraycopy(this.selectedStyles, 0, newStyles, 0, this.selectedStyles.length);
        newStyles[this.selectedStyles.length] = style;
        float[] newScales = new float[this.selectedScales.length + 1];
        System.arraycopy(this.selectedScales, 0, newScales, 0, this.selectedScales.length);
        newScales[this.selectedScales.length] = style.maxScale;
        this.selectedStyles = newStyles;
        this.selectedScales = newScales;
    }

    public String toString() {
        return "SpaceMapStyles [normalStyles=" + Arrays.toString(this.normalStyles) + ", selectedStyles=" + Arrays.toString(this.selectedStyles) + "]";
    }
}
