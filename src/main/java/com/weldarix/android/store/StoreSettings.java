package com.weldarix.android.store;

public class StoreSettings {

    public static final StoreSettings sharedInstance = new StoreSettings();

    /**
     * The store a map shows when it is given none.
     */
    public long defaultStoreId = 0;

    public StoreSettings() {
    }
}
