/*
 * Holds tunable display settings for an in-store map view: gesture permissions, zoom limits,
 * colours, icon sizes, label offsets and the widths, radii and colours used to draw routes and
 * their points. Everything is a public mutable field with an inline default, and one static shared
 * instance is created when the class loads. The help texts attached through Meta describe how some
 * fields are meant to be read.
 */
package com.weldarix.android.store;

import com.weldarix.android.utils.Meta;

public class StoreMapStyle {
    /**
     * The gesture constants are distinct powers of two (1, 2, 4), so they can be combined with
     * bitwise OR into one mask. AEMG_None is 0 and adds no bits.
     */
    public final static int AEMG_Pinch = 1;
    public final static int AEMG_Rotate = 2;
    public final static int AEMG_None = 0;
    public final static int AEMG_Pan = 4;

    /**
     * Created once when the class loads; because every field is public and non-final, a change
     * made through this reference is seen by all code reading it.
     */
    public static final StoreMapStyle sharedInstance = new StoreMapStyle();

    @Meta(help = "The title of the map view. If it contains \"{%1}\", that should be replaced by store's name.")
    public String mapTitle = "{%1}";

    /**
     * Colour values keep 0xFF in the top byte, the fully opaque alpha of Android's ARGB colour
     * ints.
     */
    public int mapViewBackgroundColor = 0xFFFFFFFF;  // Color
    public int routeViewBackgroundColor = 0xFF3B3B3B; // Color
    public int infoViewBackgroundColor = 0xFFFFFFFF; // Color
    public int iconBackgroundColor = 0xFFFFFFFF; // Color
    /**
     * Default zoom range runs from half size (0.5) up to fifteen times (15).
     */
    public float minScale = 0.5f;
    public float maxScale = 15f;

    @Meta(help = "Add this 'significanceShift' to the Space's significant shift in order to tweak the experience of how many spaces will be visible")
    public int significanceShift = 0;

    /**
     * Fractions of the view's width and height, 95% by default.
     */
    public float alwaysVisbleWidth = 0.95f;
    public float alwaysVisbleHeight = 0.95f;

    /**
     * With all low 16 bits set, masking with any gesture constant gives a non-zero result, e.g.
     * 0xFFFF & AEMG_Rotate = 2, so every gesture is allowed by default.
     */
    public int gesturesAllowed = 0xFFFF;

    public boolean multipleGesturesAllowed = true;
    public boolean unselectWhenNoHit = false; // Unselect Space when tap on empty region. false by default

    public boolean inertiaAllowed = true;
    public boolean showPin = true;

    public boolean showRouteAnimation = false;

    @Meta(help = "If set to true, an Examplecorp watermark will be shown on bottom right of the map.")
    public boolean showWatermark = true;

    @Meta(help = "Blue dot/compass icon width.")
    public int blueDotWidth = 100;
    @Meta(help = "Blue dot/compass icon height.")
    public int blueDotHeight = 100;

    public String pinIcon = "nl_ic_pin";
    public String markerPinIcon = "nl_ic_pin";

    public boolean show3DButton = true;
    public int pinIconWidth = 32;
    public int pinIconHeight = 32;
    /**
     * Negative value, so the pin is shifted 30 units upward by default.
     */
    public int pinIconYOffset = -30;

    public int labelYOffset = 10;
    public int labelXOffset = 10;

    public int labelTextFontSize = 11;

    public int polygonLineWidth = 2;
    public int routeLineSelectionWidth = 48;
    public int routePointSelectionRadius = 24;

    public int routeLineWidth = 9; // Width
    public int routeLineColor = 0xFF067AEE; // Color
    public int highlightedRouteLineWidth = 9; // Width
    public int highlightedRouteLineColor = 0xFF00BEE8; // Color
    public int routePointLineWidth = 2; // Width
    public int routePointRadius = 6; // Radius
    public int routePointStrokeColor = 0xFFFFFFFF; // Color
    public int routePointFillColor = 0xFF067AEE; // Color
    public int highlightedRoutePointLineWidth = 2; // Width
    public int highlightedRoutePointRadius = 9; // Radius
    public int highlightedRoutePointStrokeColor = 0xFFFFFFFF; // Color
    public int highlightedRoutePointFillColor = 0xFF00BEE8; // Color
    public int routeStartPointLineWidth = 3; // Width
    public int routeStartPointRadius = 7; // Radius
    public int routeStartPointStrokeColor = 0xFF303030; // Color
    public int routeStartPointFillColor = 0xFFFFFFFF; // Color
    public int routeEndPointLineWidth = 4; // Width
    public int routeEndPointRadius = 9; // Radius
    public int routeEndPointStrokeColor = 0xFF302080; // Color
    public int routeEndPointFillColor = 0xFFFFFFFF; // Color

    /**
     * Left at the Java defaults (0 here, null for fontName) until assigned.
     */
    @Meta(help = "If set, use this to draw space names.")
    public int fontSize;

    @Meta(help = "If set, use this to draw space names.")
    public String fontName;

}
