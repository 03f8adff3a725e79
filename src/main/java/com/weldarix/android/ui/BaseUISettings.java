/*
 * Defines colour defaults for four stacked UI panels (navigation, tool, middle and bottom), each
 * with a background, text and icon colour. Backgrounds default to opaque black and text and icons
 * to opaque white. Meta annotations attach help text to each setting and tag the colour fields
 * with the Color special type, which the non-colour fields lack.
 */
package com.weldarix.android.ui;

import com.weldarix.android.utils.Meta;
import com.weldarix.android.utils.SpecialPropertyType;

public class BaseUISettings {
	@Meta(help = "The color of the navigation panel", stype = SpecialPropertyType.Color)
	public int navigationPanelColor = 0xFF000000;
	@Meta(help = "The text color of the navigation panel", stype = SpecialPropertyType.Color)
	public int navigationPanelTextColor = 0xFFFFFFFF;
	/**
	 * A plain boolean, so it carries no Color type tag, unlike its neighbours.
	 */
	@Meta(help = "If the navigation panel should be translucent. Currently only apply on iOS.")
	public boolean navigationPanelTranslucent = false;
	@Meta(help = "The icon color of the navigation panel", stype = SpecialPropertyType.Color)
	public int navigationPanelIconColor = 0xFFFFFFFF;

	@Meta(help = "The color of the tool bar panel (below the navigation panel)", stype = SpecialPropertyType.Color)
	public int toolPanelColor = 0xFF000000;
	@Meta(help = "The text color of the tool bar panel (below the navigation panel)", stype = SpecialPropertyType.Color)
	public int toolPanelTextColor = 0xFFFFFFFF;
	@Meta(help = "The icon color of the tool bar panel", stype = SpecialPropertyType.Color)
	public int toolPanelIconColor = 0xFFFFFFFF;

	@Meta(help = "The color of the middle bar panel (below the store picture)", stype = SpecialPropertyType.Color)
	public int middlePanelColor = 0xFF000000;
	@Meta(help = "The text color of the middle bar panel (below the store picture)", stype = SpecialPropertyType.Color)
	public int middlePanelTextColor = 0xFFFFFFFF;
	@Meta(help = "The icon color of the middle bar panel", stype = SpecialPropertyType.Color)
	public int middlePanelIconColor = 0xFFFFFFFF;

	@Meta(help = "The color of the bottom bar panel (just in case)", stype = SpecialPropertyType.Color)
	public int bottomPanelColor = 0xFF000000;
	@Meta(help = "The text color of the bottom bar panel (just in case)", stype = SpecialPropertyType.Color)
	public int bottomPanelTextColor = 0xFFFFFFFF;
	@Meta(help = "The icon color of the bottom bar panel", stype = SpecialPropertyType.Color)
	public int bottomPanelIconColor = 0xFFFFFFFF;

	/**
	 * Null until assigned, leaving the back arrow unset by default.
	 */
	public String toolbarBackArrow = null;

}
