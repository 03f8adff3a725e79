package com.weldarix.android.utils;

/**
 * How a settings field is edited beyond its Java type; Color marks an ARGB int.
 */
public enum SpecialPropertyType {
	None,
	Color
}
