package com.weldarix.android.navigation;

/**
 * A named place on a store floor, in floor coordinates, such as a shared location.
 */
public class NavigationMarker {
    public long storeId;
    public String name;
    public long floorId;
    public int floorX;
    public int floorY;

    public NavigationMarker() {
    }

    @Override
    public String toString() {
        return "NavigationMarker [storeId=" + storeId + ", name=" + name + ", floorId=" + floorId
                + ", floorX=" + floorX + ", floorY=" + floorY + "]";
    }
}
