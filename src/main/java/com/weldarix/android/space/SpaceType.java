/*
 * Lists the kinds of space and maps a type name string to its constant.
 */
package com.weldarix.android.space;

import java.util.HashMap;
import java.util.Map;

public enum SpaceType {
    DEPARTMENT,
    DUMMY,
    FLOOR,
    ENTRANCE,
    MALL,
    OFFICE,
    OTHER,
    STORE,
    OUTSIDE,
    WASHROOM,
    FOODCOURT,
    INQUIRY,
    PARKING,
    ELEVATOR,
    ESCALATOR,
    EXIT,
    DINING,
    SEATING,
    FIRSTAID,
    BANKING,
    STAIRS,
    PHONE,
    SECURITY,
    AED,
    FIREALARM,
    NAVTYPE,
    NAVPATH,
    SURVEY;
    
    /**
     * Filled once in the static block, keyed by each constant's exact name.
     */
    static final Map<String, SpaceType> ourTypes = new HashMap();

    static {
        for (int i = 0; i < values().length; i++) {
            SpaceType spaceType = values()[i];
            ourTypes.put(spaceType.name(), spaceType);
        }
    }

    // Unknown type names map to OTHER.
    public static SpaceType getSpaceTypeEnum(String type) {
        // Lookup is case-sensitive, so "store" gives OTHER rather than STORE; a null name also
        // gives OTHER, since HashMap accepts a null key in lookups.
        SpaceType spaceType = ourTypes.get(type);
        return spaceType == null ? OTHER : spaceType;
    }
}
