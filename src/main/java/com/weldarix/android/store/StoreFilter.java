package com.weldarix.android.store;

/**
 * What the store locator looks for: the stores whose name, ref and address hold the texts that
 * are set (null: any), ignoring case.
 */
public class StoreFilter {
    public String name;
    public String ref;
    public String address;

    public StoreFilter() {
    }

    @Override
    public String toString() {
        return "StoreFilter [name=" + name + ", ref=" + ref + ", address=" + address + "]";
    }
}
